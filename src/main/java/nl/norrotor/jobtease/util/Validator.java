package nl.norrotor.jobtease.util;

import android.app.Activity;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.view.CustomEditText;

/**
 * Validates input fields
 */
public class Validator {
  /**
   * Rules that can be set per input field
   */
  public enum Rule {
    REQUIRED,
    EMAIL,
    MINLENGTH,
    MINAGE,
    ZIPCODE,
    EQUAL
  }

  /**
   * One rule per field check. sField must be a CustomEditText, because validate and resetFields
   * cast it without checking.
   */
  public static class ValidatorRule {
    public EditText sField;
    public String sFieldName;
    public String sFieldValue;
    public String sFieldName2;
    public String sFieldValue2;
    /**
     * Read only by MINLENGTH rules.
     */
    public int sMinValue = 0;

    private Rule sRule;

    /**
     * Constructor
     * @param field      EditText to validate
     * @param rule       Type of rule
     * @param fieldName  Name of the field, for use in error messages
     * @param fieldValue The value of the field
     * @param minValue   Minimum length
     */
    public ValidatorRule(EditText field, String fieldName, String fieldValue, int minValue, Rule rule) {
      this(field, fieldName, fieldValue, "", "", minValue, rule);
    }

    public ValidatorRule(EditText field,  String fieldName, String fieldValue, Rule rule) {
      this(field, fieldName, fieldValue, "", "", 0, rule);
    }

    public ValidatorRule(EditText field, String fieldName, String fieldValue, String fieldName2,
                         String fieldValue2, Rule rule) {
      this(field, fieldName, fieldValue, fieldName2, fieldValue2, 0, rule);
    }

    /**
     * Constructor
     * @param field EditText to validate
     * @param field1Name The name of the first field, for use in error messages
     * @param field1Value The value of the first field
     * @param field2Name The name of the second field, for use in error messages
     * @param field2Value The value of the second field
     * @param minValue Minimum length
     * @param rule Type of rule
     */
    public ValidatorRule(EditText field, String field1Name, String field1Value,
                         String field2Name, String field2Value, int minValue, Rule rule) {
      this.sField = field;
      this.sFieldName = field1Name;
      this.sFieldName2 = field2Name;
      this.sFieldValue = field1Value;
      this.sFieldValue2 = field2Value;
      this.sMinValue = minValue;
      this.sRule = rule;
    }
  }

  /**
   * Filled by validate and read by showErrorMessages to build the pop up.
   */
  private ArrayList<String> sErrorMessages = new ArrayList<>();
  private int sColorRed;
  private ValidatorRule[] sRules;
  private Activity sActivity;

  public Validator(ValidatorRule[] rules, Activity activity) {
    this.sActivity = activity;
    this.sColorRed = activity.getResources().getColor(R.color.red);
    this.sRules = rules;
  }

  /**
   * Starts the validation.
   * @return boolean validated state
   */
  public boolean validate() {
    // Every field goes back to grey first, so a field that now passes loses its earlier red
    // marking.
    resetFields();
    sErrorMessages.clear();
    // The else-if chain gives each rule at most one message, and only its own rule type can match.
    for (ValidatorRule validatorRule : sRules) {
      /* Required field */
      if (validatorRule.sRule.equals(Rule.REQUIRED) && validatorRule.sFieldValue.trim().isEmpty()) {
        String message = String.format(sActivity.getResources().getString(R.string.required),
            validatorRule.sFieldName);
        sErrorMessages.add(message);
        ((CustomEditText) validatorRule.sField).setColor(sColorRed, 2);
      }
      /* Valid email */
      else if (validatorRule.sRule.equals(Rule.EMAIL) && !validatorRule.sFieldValue.contains("@")) {
        String message = String.format(sActivity.getResources().getString(R.string.invalidEmail),
            validatorRule.sFieldName);
        sErrorMessages.add(message);
        ((CustomEditText) validatorRule.sField).setColor(sColorRed, 2);
      }
      /* Minimum length */
      else if (validatorRule.sRule.equals(Rule.MINLENGTH) && validatorRule.sFieldValue.length() < validatorRule.sMinValue) {
        String message = String.format(sActivity.getResources().getString(R.string.minLength),
            validatorRule.sFieldName, validatorRule.sMinValue);
        sErrorMessages.add(message);
        ((CustomEditText) validatorRule.sField).setColor(sColorRed, 2);
      }
      /* Equality check */
      else if (validatorRule.sRule.equals(Rule.EQUAL)
          && !validatorRule.sFieldValue.equals(validatorRule.sFieldValue2)) {
        // The message names the second field first, then the first field.
        String message = String.format(sActivity.getResources().getString(R.string.equalFields),
            validatorRule.sFieldName2, validatorRule.sFieldName);
        sErrorMessages.add(message);
        ((CustomEditText) validatorRule.sField).setColor(sColorRed, 2);
      }
      /* Minimum age */
      else if (validatorRule.sRule.equals(Rule.MINAGE)) {
        // An empty date passes. Pair MINAGE with REQUIRED when a date must be given.
        if (!validatorRule.sFieldValue.isEmpty()) {
          if (isBelowMinAge(validatorRule.sFieldValue)) {
            // The 12 in this message must match the 12 years subtracted in isBelowMinAge.
            String message = String.format(sActivity.getResources().getString(R.string.minAge), 12);
            sErrorMessages.add(message);
            ((CustomEditText) validatorRule.sField).setColor(sColorRed, 2);
          }
        }
      }
    }
    return sErrorMessages.isEmpty();
  }

  /**
   * Resets the color of the fields to grey.
   */
  private void resetFields() {
    for (ValidatorRule validatorRule : sRules) {
      CustomEditText field = (CustomEditText) validatorRule.sField;
      field.setColor(sActivity.getResources().getColor(android.R.color.darker_gray), 1);
    }
  }

  /**
   * Check whether the date supplied is below the minimum age
     * @param dateStr Date to check
     * @return Whether date is below the minimum age
     */
    private boolean isBelowMinAge(String dateStr) {
        /* Get current date minus 12 years */
        Calendar cal = Calendar.getInstance();
        // The cutoff is this moment twelve years ago. Any birth date after it counts as too young.
        cal.add(Calendar.YEAR, -12);
        Date minDate = cal.getTime();
        /* Convert supplied date to date object */
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date birthDate;
        boolean isBelowMinAge = false;
        try {
            birthDate = df.parse(dateStr);
            // A birth date equal to the cutoff is not before it, so it passes.
            isBelowMinAge = minDate.before(birthDate);
        } catch (ParseException ignored) { }
        return isBelowMinAge;
    }

  /**
   * Outputs the error messages in a pop up.
   */
  public void showErrorMessages() {
    /* Make sure that an activity is supplied and there are messages */
    if (sActivity != null && !sErrorMessages.isEmpty()) {
      String message = "";
      for (String sErrorMessage : sErrorMessages) {
        // Each message gets a "- " prefix and a blank line after it.
        message = message.concat("- ").concat(sErrorMessage).concat("\n\n");
      }
      UiUtils.alert(message, sActivity);
    }
  }
}
