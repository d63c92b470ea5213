/*
 * Holds the editable state of one tease: its ids, flags, company details, id references to job
 * type, vacancy, education and sector, and lists of function ids, locations and skill ids. Getters
 * hand out the live lists rather than copies. The add and remove methods change those lists in
 * place and return the same list, so any caller holding a list sees each change. Pitch data and
 * availability, kept as a JSON array, complete the record.
 */
package nl.norrotor.jobtease.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class Tease {

    /**
     * -1 marks an id that no setter has assigned yet.
     */
    private int teaseId = -1;
    private boolean fullyShared = false;
    private String teaseType = "standard";
    private String compCode = "";
    private String compName = "";
    private String compValue = "";
    private int jobTypeId = -1;
    private int vacancyId = -1;
    private boolean published = false;
    private int highestEducationId = -1;
    private int currentEducationId = -1;
    private int jobSectorId = -1;
    private ArrayList<Integer> jobFunctions = new ArrayList<Integer>();
    private ArrayList<JobLocation> jobLocations = new ArrayList<JobLocation>();
    private ArrayList<Integer> jobSkills = new ArrayList<Integer>();
    private String pitch_url = "";
    /**
     * Has no initializer, so getAvailables returns null until setAvailables runs.
     */
    private JSONArray availables;
    private String available_note = "";
    private int pitch_id = -1;

    public int getTeaseId() {
        return this.teaseId;
    }

    public void setTeaseId(int teaseId) {
        this.teaseId = teaseId;
    }

    public void setFullyShared(boolean fullyShared) {
        this.fullyShared = fullyShared;
    }

    public boolean isFullyShared() { return this.fullyShared; }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isPublished(){
        return this.published;
    }

    public String getTeaseType() {
        return teaseType;
    }

    public void setTeaseType(String teaseType) {
        this.teaseType = teaseType;
    }

    public String getCompCode() {
        return compCode;
    }

    public void setCompCode(String compCode) {
        this.compCode = compCode;
    }

    public String getCompName(){ return compName; }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public String getCompValue(){ return compValue; }

    public void setCompValue(String compValue) {
        this.compValue = compValue;
    }
    public int getVacancyId() {
        return this.vacancyId;
    }

    public void setVacancyId(int vacancyId) {
        this.vacancyId = vacancyId;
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

    public int getJobSectorId() {
        return this.jobSectorId;
    }

    public void setJobSectorId(int jobSectorId) {
        this.jobSectorId = jobSectorId;
    }

    public ArrayList<Integer> getJobFunctions() {
        return this.jobFunctions;
    }

    /**
     * Keeps the caller's list itself, and a null here makes later add and remove calls throw
     * NullPointerException.
     */
    public void setJobFunctions(ArrayList<Integer> jobFunctions){
        this.jobFunctions = jobFunctions;
    }

    /**
     * Duplicates are kept: adding 7 twice gives [7, 7].
     */
    public ArrayList<Integer> addJobFunction(int jobFunctionId){
        this.jobFunctions.add(jobFunctionId);
        return this.jobFunctions;
    }

    /**
     * The Integer parameter selects List.remove(Object), which deletes the first element equal to
     * the id rather than the element at that index. For example, [5, 3] with 3 gives [5], and an
     * absent id leaves the list unchanged.
     */
    public ArrayList<Integer> removeJobFunction(Integer jobFunctionId) {
        this.jobFunctions.remove(jobFunctionId);
        return this.jobFunctions;
    }

    /**
     * Installs a new empty list, so a list obtained earlier from getJobFunctions keeps its old
     * contents.
     */
    public void removeJobFunctions() {
        this.jobFunctions = new ArrayList<Integer>();
    }

    public ArrayList<JobLocation> getJobLocations() {
        return this.jobLocations;
    }

    public ArrayList<JobLocation> addJobLocation(JobLocation jobLocation) {
        this.jobLocations.add(jobLocation);
        return this.jobLocations;
    }

    /**
     * set throws IndexOutOfBoundsException when index is negative or not below the size, and this
     * method does not catch it.
     */
    public ArrayList<JobLocation> updateJobLocation(int index, JobLocation jobLocation) {
        this.jobLocations.set(index, jobLocation);
        return this.jobLocations;
    }

    public JobLocation getJobLocation(int index){
        JobLocation loc = null;
        // An out-of-range index is swallowed and null is returned: with two locations, index 2
        // yields null.
        try {
            loc = this.jobLocations.get(index);
        }
        catch (IndexOutOfBoundsException e) {

        }

        return loc;
    }

    /**
     * JobLocation does not override equals, so only the same instance is removed; a new object
     * with equal values removes nothing.
     */
    public ArrayList<JobLocation> removeJobLocation(JobLocation jobLocation) {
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
     * Like removeJobFunction, this removes by value through remove(Object), not by index.
     */
    public ArrayList<Integer> removeJobSkill(Integer jobSkillId) {
        this.jobSkills.remove(jobSkillId);
        return this.jobSkills;
    }

    public JSONArray getAvailables() {
        return availables;
    }

    public void setAvailables(JSONArray availables) {
        this.availables = availables;
    }

    public String getAvailableNote() {
        return available_note;
    }

    public void setAvailableNote(String available_note) {
        this.available_note = available_note;
    }

    public String getPitchUrl() {
        return pitch_url;
    }

    public void setPitchUrl(String pitch_url) {
        this.pitch_url = pitch_url;
    }

    public int getPitchId() {
        return pitch_id;
    }

    public void setPitchId(int pitch_id) {
        this.pitch_id = pitch_id;
    }
}
