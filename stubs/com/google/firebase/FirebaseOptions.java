/*
 * Stand-in for Firebase's FirebaseOptions: the settings of the Firebase project an app talks to.
 */
package com.google.firebase;

public final class FirebaseOptions {
  private final String applicationId;
  private final String apiKey;
  private final String projectId;
  private final String gcmSenderId;

  private FirebaseOptions(Builder builder) {
    applicationId = builder.applicationId;
    apiKey = builder.apiKey;
    projectId = builder.projectId;
    gcmSenderId = builder.gcmSenderId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getProjectId() {
    return projectId;
  }

  public static final class Builder {
    private String applicationId;
    private String apiKey;
    private String projectId;
    private String gcmSenderId;

    public Builder setApplicationId(String value) {
      applicationId = value;
      return this;
    }

    public Builder setApiKey(String value) {
      apiKey = value;
      return this;
    }

    public Builder setProjectId(String value) {
      projectId = value;
      return this;
    }

    public Builder setGcmSenderId(String value) {
      gcmSenderId = value;
      return this;
    }

    /**
     * Build here accepts an unset application id, while Firebase's own build throws
     * IllegalStateException.
     */
    public FirebaseOptions build() {
      return new FirebaseOptions(this);
    }
  }
}
