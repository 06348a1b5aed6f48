/*
 * Lists survey question kinds, each with a numeric id from 1 to 9 and an English description, such
 * as SPINNER with 5 and "Choose from a list".
 */
package net.brilazo.yottatenant.enums;

public enum QuestionTypes {
    TEXT(1, "Text"), MULTI_LINE_TEXT(2,
            "Paragraph text"), MULTIPLE_CHOICE(3,
            "Multiple choice"), CHECK_BOXES(4,
            "Checkboxes"), SPINNER(5, "Choose from a list"), SCALE(6,
            "Scale"), DATE(7, "Date"), TIME(8, "Time"), RATING(9, "Rating");
    private int questionTypeId;
    private String description;

    private QuestionTypes(int questionTypeId, String description) {
        setQuestionTypeId(questionTypeId);
        setDescription(description);
    }

    public int getQuestionTypeId() {
        return questionTypeId;
    }

    /**
     * Public setter on an enum constant: a change applies to the single shared constant, so every
     * later read anywhere in the process sees it.
     */
    public void setQuestionTypeId(int questionTypeId) {
        this.questionTypeId = questionTypeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


}
