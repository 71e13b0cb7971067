package com.zenrilor.poll.models;

import java.io.Serializable;

/**
 * The demographic filter the creator sets on one question's respondents. Each text field holds
 * the chosen values joined with ", " (empty or null = no filter on that field); choicePosition is
 * the index of the one choice to show, -1 for all choices. Kept on the question, so it travels
 * with it through Java serialization.
 */
public class FilterItem implements Serializable {

    private String age;
    private String gender;
    private String politicalParty;
    private String education;
    private String employmentStatus;
    private String race;
    private String maritalStatus;
    private String parentalStatus;
    private String householdIncome;
    private String languageCode;
    private int choicePosition = -1;

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPoliticalParty() {
        return politicalParty;
    }

    public void setPoliticalParty(String politicalParty) {
        this.politicalParty = politicalParty;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getEmploymentStatus() {
        return employmentStatus;
    }

    public void setEmploymentStatus(String employmentStatus) {
        this.employmentStatus = employmentStatus;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getParentalStatus() {
        return parentalStatus;
    }

    public void setParentalStatus(String parentalStatus) {
        this.parentalStatus = parentalStatus;
    }

    public String getHouseholdIncome() {
        return householdIncome;
    }

    public void setHouseholdIncome(String householdIncome) {
        this.householdIncome = householdIncome;
    }

    /**
     * No screen sets a language filter, so this stays null and never excludes anyone.
     */
    public String getLanguageCode() {
        return languageCode;
    }

    public int getChoicePosition() {
        return choicePosition;
    }

    public void setChoicePosition(int choicePosition) {
        this.choicePosition = choicePosition;
    }
}
