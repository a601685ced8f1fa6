/*
 * Declares a type with no members, so instances hold no state.
 */
package com.norvorix.ecg4gheart.model;

public class MedicalRecords {}
