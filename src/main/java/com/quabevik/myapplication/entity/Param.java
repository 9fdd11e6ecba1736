/*
 * Plain holder for tariff and perimeter settings that Firebase fills by field name, ignoring
 * unknown stored keys.
 */
package com.quabevik.myapplication.entity;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Param {
    public int perimeter;
    public double nightTarifKm;
    public double dayTarifKm;
    public double dayTarifMin;
    public double nightTarifMin;
    public double intialTarifD;
    public double intialTarifN;
    public double startDay;
    public double startNight;
}
