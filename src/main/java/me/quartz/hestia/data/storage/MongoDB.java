/*
 * Opens a MongoDB client in one of two ways chosen by the data-storage setting. With mongodb2 it
 * builds the client from a server address plus a SCRAM-SHA-1 credential checked against the given
 * database, with 10-second connect and wait limits; with mongodb it builds a connection URI
 * instead. In both modes a null or empty password means no credentials at all. Any other setting
 * leaves the client null, so hestiaDB stays null and only a not-found line is logged.
 */
package me.quartz.hestia.data.storage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.libs.mongodb.DB;
import me.quartz.libs.mongodb.MongoClient;
import me.quartz.libs.mongodb.MongoClientOptions;
import me.quartz.libs.mongodb.MongoClientURI;
import me.quartz.libs.mongodb.MongoCredential;
import me.quartz.libs.mongodb.ServerAddress;

import org.bukkit.Bukkit;

public class MongoDB {

    private MongoClient client;
    public DB hestiaDB;

    public MongoDB(Hestia hestia, String host, int port, String database, String username, String password){
        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("mongodb2")){
            if(password != null && !password.equalsIgnoreCase("")) {
                List<ServerAddress> addresses = new ArrayList<>();
                ServerAddress serverAddress = new ServerAddress(host, port);
                addresses.add(serverAddress);
                List<MongoCredential> credentials = new ArrayList<>();
                MongoCredential mongoCredential = MongoCredential.createScramSha1Credential(username, database, password.toCharArray());
                credentials.add(mongoCredential);

                MongoClientOptions options = MongoClientOptions.builder().connectTimeout(10000).maxWaitTime(10000).build();
                client = new MongoClient(addresses, credentials, options);
            } else {
                client = new MongoClient(host, port);
            }
        } else if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("mongodb")){
            if(password != null && !password.equalsIgnoreCase("")) {
                // Credentials are put into the connection URI, URL-encoded so that characters such
                // as @, : and / stay part of them.
                client = new MongoClient(new MongoClientURI("mongodb://" + URLEncoder.encode(username, StandardCharsets.UTF_8) + ":" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "@" + host + ":" + port));
            } else {
                // Without a password the URI has no user part, so the username argument goes
                // unused in this branch.
                client = new MongoClient(new MongoClientURI("mongodb://" + host + ":" + port));
            }
        }
        if(client != null) {
            // The database name comes from the constructor argument, not from the URI, which
            // carries only host and port.
            hestiaDB = client.getDB(database);
            Bukkit.getLogger().info("[HestiaCore] MongoDB Connection Created.");
        } else
            Bukkit.getLogger().info("[HestiaCore] MongoDB Not Found.");
    }

}
