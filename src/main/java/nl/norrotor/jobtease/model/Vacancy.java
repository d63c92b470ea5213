/*
 * Holds the editable state of one vacancy: ids, a published flag, education and minimum-age
 * requirements, a sector, one job function string, Address locations and skill ids. Unset ints
 * read -1, and the list getters return the live lists.
 */
package nl.norrotor.jobtease.model;

import java.util.ArrayList;

public class Vacancy {

    private int vacancyId = -1;
    private int jobTypeId = -1;
    private boolean published = false;
    private int highestEducationId = -1;
    private int currentEducationId = -1;
    private int minAge = -1;
    private int jobSectorId = -1;
    /**
     * A single string, unlike the list of ids Tease keeps for its functions.
     */
    private String jobFunction = "";
    private ArrayList<Address> jobLocations = new ArrayList<Address>();
    private ArrayList<Integer> jobSkills = new ArrayList<Integer>();


    public int getVacancyId() {
        return this.vacancyId;
    }

    public void setVacancyId(int vacancyId) {
        this.vacancyId = vacancyId;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isPublished(){
        return this.published;
    }

    public int getJobTypeId() {
        return this.jobTypeId;
    }

    public void setJobTypeId(int jobTypeId) {
        this.jobTypeId = jobTypeId;
    }

    public int getHighestEducationId() {
        return this.highestEducationId;
    }

    public void setHighestEducationId(int highestEducationId) {
        this.highestEducationId = highestEducationId;
    }

    public int getCurrentEducationId() {
        return this.currentEducationId;
    }

    public void setCurrentEducationId(int currentEducationId) {
        this.currentEducationId = currentEducationId;
    }

    public int getMinAge() {
        return this.minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getJobSectorId() {
        return this.jobSectorId;
    }

    public void setJobSectorId(int jobSectorId) {
        this.jobSectorId = jobSectorId;
    }

    /**
     * Returns the single string set by setJobFunction.
     */
    public String getJobFunction() {
        return this.jobFunction;
    }

    public void setJobFunction(String jobFunction){
        this.jobFunction = jobFunction;
    }

    /**
     * Clears the one function string to empty rather than emptying a list.
     */
    public void removeJobFunctions() {
        this.jobFunction = "";
    }

    public ArrayList<Address> getJobLocations() {
        return this.jobLocations;
    }

    /**
     * Stores the caller's list itself, so both sides share later changes.
     */
    public void setJobLocations(ArrayList<Address> jobLocations) {
       this.jobLocations = jobLocations;
    }

    /**
     * Duplicates are allowed; the same Address can be added twice.
     */
    public ArrayList<Address> addJobLocation(Address jobLocation) {
        this.jobLocations.add(jobLocation);
        return this.jobLocations;
    }

    /**
     * Address does not override equals, so only the same instance is removed.
     */
    public ArrayList<Address> removeJobLocation(Address jobLocation) {
        this.jobLocations.remove(jobLocation);
        return this.jobLocations;
    }

    public ArrayList<Integer> getJobSkills() {
        return this.jobSkills;
    }

    public void setJobSkills(ArrayList<Integer> jobSkills){
        this.jobSkills = jobSkills;
    }

    public ArrayList<Integer> addJobSkill(int jobSkillId){
        this.jobSkills.add(jobSkillId);
        return this.jobSkills;
    }

    /**
     * The Integer parameter makes this remove by value, so [4, 9] with 9 gives [4].
     */
    public ArrayList<Integer> removeJobSkill(Integer jobSkillId) {
        this.jobSkills.remove(jobSkillId);
        return this.jobSkills;
    }
}
