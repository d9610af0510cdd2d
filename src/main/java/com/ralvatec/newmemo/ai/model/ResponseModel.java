/*
 * Reply holder with no setters, carrying the generated text and the prompt, completion and total
 * token counts. A count left unset reads 0, and unset content reads null.
 */
package com.ralvatec.newmemo.ai.model;

/**
 * Successful reply of the AI backend: the generated text and its token usage.
 */
public class ResponseModel {

    private String content;
    private int promptTokens;
    private int completionTokens;
    private int totalTokens;

    public String getContent() {
        return content;
    }

    public int getPromptTokens() {
        return promptTokens;
    }

    public int getCompletionTokens() {
        return completionTokens;
    }

    public int getTotalTokens() {
        return totalTokens;
    }
}
