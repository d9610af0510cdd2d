/*
 * Carries only the prompt text, fixed when the object is built.
 */
package com.ralvatec.newmemo.ai.model;

/**
 * Request body sent to the AI backend.
 */
public class RequestModel {

    private String prompt;

    public RequestModel(String prompt) {
        this.prompt = prompt;
    }
}
