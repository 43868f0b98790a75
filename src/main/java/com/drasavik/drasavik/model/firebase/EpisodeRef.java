/*
 * Holds one episode entry read back from the user's Firebase tree: the owning series id, the
 * watched flag, a uid and the watch time in epoch milliseconds, filled through the bean getters
 * and setters when a snapshot is mapped to this class.
 */
package com.drasavik.drasavik.model.firebase;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

/**
 * Keys in the stored node that have no field here, such as the lastRead stamp written beside each
 * episode, are skipped during mapping.
 */
@IgnoreExtraProperties
public class EpisodeRef implements Serializable {

    private Long serieId;
    @SuppressWarnings("unused")
    private boolean watched;
    private String uid;
    /**
     * Epoch milliseconds as written by FirebaseHelper.updateEpisode; null when the episode has no
     * watch date.
     */
    @SuppressWarnings("unused")
    private Long watchDate;

    private static final long serialVersionUID = 2584288285911242545L;


    public Long getSerieId() {
        return serieId;
    }

    public void setSerieId(Long serieId) {
        this.serieId = serieId;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Long getWatchDate() {
        return watchDate;
    }

    public void setWatchDate(Long watchDate) {
        this.watchDate = watchDate;
    }

}
