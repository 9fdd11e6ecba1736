/*
 * Holds one course record as public fields that Firebase Realtime Database maps by name to and
 * from stored data. Records can be sorted by dateDepart and are Serializable.
 */
package com.quabevik.myapplication.entity;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

/**
 * Stored keys with no matching field are ignored rather than breaking the mapping.
 */
@IgnoreExtraProperties
public class Course implements Comparable<Course>, Serializable {
   public String courseUid;
   public String  clientUid;
   public String  chauffeurUid;
   public String  clientTel;
   public String  chauffeurTel;
   public String  stat;
   public String  du;
   public double duLat;
   public double duLong;
   public String  au;
   public double auLat;
   public double auLong;
   public String  duree;
   public double distance;
   public String  dureeChauffeur;
   public String distanceChauffeur;
   public Long dateDepart;
   public Long dateArrivee;
   public Long dateInMove;
   public Long dateInPalce;
   public String  clientName;
   public String  clientToken;
   public String chauffeurName;
   public String motifAnnulation;
   /**
    * Starts at 1, so a record read without this key still counts one.
    */
   public long nbrPerson = 1L;
   public int prix;
   public String duDetail;
   public String auDetail;
   public String typevehicule;
   public double dureeMin;
   public String distanceHReadable;
   public String matricule;
    public long noteChauffeur;

    @Override public int compareTo(Course o)
    {
        // Sorts ascending by dateDepart; both Longs are unboxed, so a null on either side throws
        // NullPointerException.
        return Long.compare(dateDepart, o.dateDepart);
    }

}
