/*
 * One feedback question: its type, validation, hint and help text, a scale range with labels, its
 * possible answers, and the user's current answer and display state.
 */
package net.brilazo.yottatenant.model.feedback;

import java.util.ArrayList;
import java.util.List;

public class TemplateQuestion {
  public int accountTemplateId;
  public int dataValidationId;
  public String hint;
  public int questionTypeId;
  public String customErrorText;
  public int displayOrder;
  public int managementFeedbackModelId;
  public String helpText;
  public int scaleFromValue;
  public String scaleFromText;
  public int scaleToValue;
  public String scaleToText;
  public int managementFeedbackQuestionId;
  public boolean isDataValidationRequired;
  public String questionName;
  public boolean isRequired;
  public int selectedAnswerPositon;
  public List<PossibleAnswer> possibleAnswers = new ArrayList<>();
  /**
   * Answer and notes start as empty strings rather than null. The flags below give a new question
   * the state unanswered, valid, displayable and editable, with time and year excluded.
   */
  public String answer = "";
  public String notes = "";
  public boolean isAnswerValid = true;
  public boolean isIncludeTime = false;
  public boolean isIncludeYear = false;
  public boolean isAnswered = false;
  public boolean isDisplayable = true;
  public boolean isEditable = true;
  public boolean isSignatureNameRequired = false;
  public boolean isLocationEditable = true;
}
