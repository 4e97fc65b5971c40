#!/usr/bin/env bash
# Installs (when absent) and starts MariaDB and Redis on this machine, and creates the database and
# user that src/main/resources/config.yml names (hestia / hestia / hestia).
set -e
if ! command -v mariadbd >/dev/null 2>&1 || ! command -v redis-server >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS hestia; CREATE USER IF NOT EXISTS 'hestia'@'localhost' IDENTIFIED BY 'hestia'; CREATE USER IF NOT EXISTS 'hestia'@'127.0.0.1' IDENTIFIED BY 'hestia'; GRANT ALL ON hestia.* TO 'hestia'@'localhost'; GRANT ALL ON hestia.* TO 'hestia'@'127.0.0.1'; FLUSH PRIVILEGES;"
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes >/dev/null
    for i in $(seq 1 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi
