// Stand-in for a MongoDB server: runs mongo-java-server with its in-memory backend on 127.0.0.1 for console runs with data-storage: mongodb.
package me.quartz.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoServerMain {

    private MongoServerMain() {
    }

    /** Argument: the port (default 27017). Runs until the process is killed; the data lives in memory only. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("mongo-java-server (in memory) listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
