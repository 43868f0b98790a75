package com.drasavik.drasavik.model.firebase;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

/**
 * Maps one child of the user's "series" node. Stored keys without a field here, such as
 * lastRead, are ignored. Serializable because it travels as an Intent extra.
 */
@IgnoreExtraProperties
public class SerieRef implements Serializable {

    private String name;
    private String poster;
    private String fanart;
    private boolean archive;
    private String uid;

    private static final long serialVersionUID = 7031596438185276012L;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getFanart() {
        return fanart;
    }

    public void setFanart(String fanart) {
        this.fanart = fanart;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    /**
     * The node key, i.e. the serie id in decimal. It is not a stored key: the reader sets it.
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
