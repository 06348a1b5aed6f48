/*
 * Describes a feedback template: its category and display order, owning account, status, sharing
 * and audit fields, and its questions. getSampleQuestions builds a separate demo list of
 * questions, one for each question type id, without touching the template's own fields.
 */
package net.brilazo.yottatenant.model.feedback;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.enums.QuestionTypes;

public class FeedbackTemplate {
  public String accountTemplateCategory;
  public String managementFeedbackModelId;
  public int displayOrder;
  public String referenceId;
  public String tenantUnitId;
  public String description;
  public String templateType;
  public boolean isActive;
  public int templateStatusId;
  public int createdBy;
  public String createdDate;
  public int lastUpdatedBy;
  public String lastUpdatedDate;
  public String accountId;
  public boolean isShared;
  public String accountTemplateCategoryId;
  public List<TemplateQuestion> questions = new ArrayList<>();

  /**
   * Returns a new list of nine questions with type ids 1 through 9, each named "Sample Question
   * type" plus its id. It neither reads nor changes this template's questions list.
   */
  public List<TemplateQuestion> getSampleQuestions() {
    List<TemplateQuestion> questionList = new ArrayList<>();
    for (int i = 1; i <= 9; i++) {
      TemplateQuestion question = new TemplateQuestion();
      question.questionTypeId = i;
      question.questionName = "Sample Question type " + i;

      // A scale question gets a range of 0 to 5, with end labels "0" and "5".
      if (i == QuestionTypes.SCALE.getQuestionTypeId()) {
        question.scaleFromValue = 0;
        question.scaleToValue = 5;
        question.scaleFromText = "0";
        question.scaleToText = "5";
      }

      // A multiple choice or check box question gets four answers named Option0 through Option3.
      // Every other type keeps the empty list that TemplateQuestion starts with.
      if (i == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId() ||
          i == QuestionTypes.CHECK_BOXES.getQuestionTypeId()) {
        List<PossibleAnswer> answers = new ArrayList<>();
        for (int j = 0; j < 4; j++) {
          PossibleAnswer possibleAnswer = new PossibleAnswer();
          possibleAnswer.possibleAnswerName = "Option" + j;
          answers.add(possibleAnswer);
        }
        question.possibleAnswers = answers;
      }

      questionList.add(question);
    }
    return questionList;
  }
}
