/*
 * Models a group as a key, a name and a list of member account ids, read from a database snapshot
 * or built from a name and members. toAnyObject writes back only name and members.
 */
package com.welbelia.mobile.model;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of friends (Users/<accountId>/Groups/<key>): a name and the members' account ids.
 */
@SuppressWarnings("unchecked")
public class Group implements Serializable {
    private String key;
    private String name;
    private List<String> members;

    /**
     * A stored list comes back as a list, or as a map when its indexes have gaps; missing members
     * give an empty list.
     */
    public Group(DataSnapshot snapshot) {
        // The snapshot value must be a map; the name is optional.
        Map<String, Object> dic = (Map<String, Object>) snapshot.getValue();
        this.key = snapshot.getKey();
        if (dic.get("name") != null)
            this.name = dic.get("name").toString();

        // Members is never null after reading, and null entries are skipped: a List [a, null, c]
        // yields [a, c].
        this.members = new ArrayList<String>();
        Object storedMembers = dic.get("members");
        if (storedMembers instanceof List) {
            for (Object member : (List<Object>) storedMembers) {
                if (member != null)
                    this.members.add(member.toString());
            }
        } else if (storedMembers instanceof Map) {
            // The order follows the map's iteration order.
            for (Object member : ((Map<String, Object>) storedMembers).values()) {
                if (member != null)
                    this.members.add(member.toString());
            }
        }
    }

    /**
     * The key stays null, and the list is kept as given, not copied.
     */
    public Group(String name, List<String> members) {
        this.name = name;
        this.members = members;
    }

    public HashMap<String, Object> toAnyObject() {
        HashMap<String, Object> toAdd = new HashMap<String, Object>();
        toAdd.put("name", name);
        toAdd.put("members", members);
        return toAdd;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }
}
