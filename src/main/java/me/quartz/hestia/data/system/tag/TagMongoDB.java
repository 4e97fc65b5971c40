/*
 * Reads and writes tag documents in the "tags" collection, each holding a "name" and a "prefix"
 * string. createTag and updatePrefix each start a new thread and return at once, so a read made
 * right after them may not yet see the change. getTag, getTags and deleteTag run on the calling
 * thread. getTag ignores letter case, while updatePrefix and deleteTag find the stored name by
 * plain equality.
 */
package me.quartz.hestia.data.system.tag;

import com.allatori.annotations.DoNotRename;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import me.quartz.hestia.Hestia;
import me.quartz.libs.mongodb.BasicDBObject;
import me.quartz.libs.mongodb.DBCollection;
import me.quartz.libs.mongodb.DBCursor;
import me.quartz.libs.mongodb.DBObject;

public class TagMongoDB {

    private Hestia hestia;
    private DBCollection tags;

    public TagMongoDB(Hestia hestia){
        this.hestia = hestia;

        this.tags = hestia.getMongoDB().hestiaDB.getCollection("tags");
    }

    public void updatePrefix(Tag tag) {
        new Thread(() -> {
            // This name-only document serves as the lookup query.
            DBObject update = new BasicDBObject("name", tag.getName());

            BasicDBObject set = new BasicDBObject("$set", update);
            // Appending a second "$set" key replaces the first one, so the update sent is {$set:
            // {prefix: ...}} and only the prefix field changes.
            set.append("$set", new BasicDBObject("prefix", tag.getPrefix()));

            DBObject dbObject = tags.findOne(update);

            // An unknown name writes nothing, and no new document is created.
            if(dbObject == null) return;

            // The found document itself is used as the match, so only that one document is
            // updated.
            tags.update(dbObject, set);
        }).start();
    }

    public @DoNotRename void createTag(Tag tag) {
        new Thread(() -> {
            DBObject dbObject = new BasicDBObject("name", tag.getName());
            dbObject.put("prefix", tag.getPrefix());

            // No check for an existing document with the same name is made before the insert.
            tags.insert(dbObject);
        }).start();
    }

    public @DoNotRename Tag getTag(String name) {
        DBObject query = new BasicDBObject();
        // The match ignores case and the quoted name is anchored at both ends, so
        // this matches the whole name. For example, "vip" finds "VIP" but not "SuperVIP".
        query.put("name", Pattern.compile("^" + Pattern.quote(name) + "$", Pattern.CASE_INSENSITIVE));

        DBObject dbObject = tags.findOne(query);

        if(dbObject != null){
            // The casts expect both fields to be stored as strings.
            String tagName = (String) dbObject.get("name");
            String prefix = (String) dbObject.get("prefix");

            return new Tag(tagName, prefix);
        }

        return null;
    }

    public @DoNotRename List<Tag> getTags() {
        List<Tag> tagList = new ArrayList<>();

        // The cursor is closed by try-with-resources. An empty collection gives an empty list.
        try(DBCursor cursor = tags.find()){
            while (cursor.hasNext()){
                DBObject dbObject = cursor.next();

                String tagName = (String) dbObject.get("name");
                String prefix = (String) dbObject.get("prefix");

                tagList.add(new Tag(tagName, prefix));
            }
        }

        return tagList;
    }

    public @DoNotRename void deleteTag(String name) {
        DBObject dbObject = new BasicDBObject("name", name);

        // At most one matching document is removed.
        tags.findAndRemove(dbObject);
    }

}
