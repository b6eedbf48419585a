package link.lro.agent;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "link.lro.agent";
  public static final String BUILD_TYPE = "release";
  public static final String SENTRY_DSN = "https://publickey@sentry.example/0";
  public static final String SENTRY_ENVIRONMENT = "prod";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.1.3";
}
