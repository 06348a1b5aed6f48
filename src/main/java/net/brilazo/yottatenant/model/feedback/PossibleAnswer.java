/*
 * One selectable answer to a feedback question, with its question and answer ids, display order, a
 * chosen flag and notes.
 */
package net.brilazo.yottatenant.model.feedback;

public class PossibleAnswer {

  public int managementFeedbackQuestionId;
  public int managementFeedbackPossibleAnswerId;
  public String possibleAnswerName;
  public String answer;
  public int displayOrder;
  public boolean value;
  public String notes;

  /**
   * Returns only the answer name, so the result is null when no name is set.
   */
  @Override
  public String toString() {
    return possibleAnswerName;
  }
}
