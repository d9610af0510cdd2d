/*
 * A SugarRecord row holding one tag name, with equality and hashing based on the database id and
 * custom serialization that carries the id along.
 */
package com.ralvatec.newmemo.model;

import com.orm.SugarRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A label, stored as a row of table TAG. It travels as a Serializable extra, so it writes its id
 * (held by SugarRecord, which is not Serializable) itself. Tags are equal by id, as the tag dialogs
 * match tags loaded by separate queries.
 */
public class Tag extends SugarRecord implements Serializable {
    private String tagName;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public boolean equals(Object o) {
        // Unsaved tags, which have a null id, equal only themselves. Saving a tag changes its id
        // and therefore its hash, so do not save one while it sits in a hash set.
        return o == this || o instanceof Tag && getId() != null && getId().equals(((Tag) o).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes tagName first and then the id; readObject must read them in the same order.
        out.defaultWriteObject();
        out.writeObject(getId());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        setId((Long) in.readObject());
    }
}
