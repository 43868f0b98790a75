/*
 * Plain bean for one user row: an id plus first name, nickname, last name and email. Each is null
 * until its setter is called, and nothing checks what is stored.
 */
package com.drasavik.drasavik.model.db;

/**
 * One row of the user table (UserDAO).
 */
public class User {

    /**
     * A boxed Long, so a user not yet given an id holds null rather than zero.
     */
    private Long id;
    private String firstname;
    private String nickname;
    private String lastname;
    private String email;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
