/*
 * Holds one user record as public fields that Firebase maps by name, ignoring unknown stored keys;
 * each constructor fills only identity fields and leaves the rest at Java defaults.
 */
package com.quabevik.myapplication.entity;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class User {

    public String uid;
    public String username;
    public String email;
    public String tel;
    public String sex;
    public String qualite;
    public String matricule;
    public String couleur;
    public String typevehicule;
    public String yearstart;
    public double recette;
    public String token;
    public double latitud;
    public double longitud;
    public long commission;
    public long noteChauffeur;
    public String disponible;
    public Long creationDate;
    public Long lastConnectionDate;
    public Long courseTerminee;
    public Long courseAnnulee;
    public String energy;
    public boolean isValid;

    public User() {
        // Default constructor required for calls to DataSnapshot.getValue(User.class)
    }

    /**
     * Sets only uid, username and email; numeric fields stay 0, Long fields null and isValid
     * false.
     */
    public User(String uid, String username, String email) {
        this.uid = uid;
        this.username = username;
        this.email = email;
    }

    /**
     * Adds tel, sex and qualite to the three-field constructor; every other field keeps its
     * default.
     */
    public User(String uid, String username, String email, String tel,String sex,String qualite) {
        this.uid = uid;
        this.username = username;
        this.email = email;
        this.tel = tel;
        this.sex = sex;
        this.qualite = qualite;
    }
}
