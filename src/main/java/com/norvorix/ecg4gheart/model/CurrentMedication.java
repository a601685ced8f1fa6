/*
 * Public-field record of one current drug: name, dose, number, course total and visitingId.
 */
package com.norvorix.ecg4gheart.model;

public class CurrentMedication {

    public String drugName;
    public String drugDose;
    public String drugNumber;
    public String treatmentTotal;
    public int visitingId;
}
