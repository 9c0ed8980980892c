package live.xproject.xplay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "live.xproject.xtrial";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "1.0.60";
  public static final boolean ADMIN_TRIAL = true;
  public static final boolean SELF_PROVISION = false;
  public static final String TENANT_CODE = "";
  public static final String TRIAL_URL = "https://platform.example/api/trial.php";
  public static final String TRIAL_INFO_URL = "https://platform.example/api/trialinfo.php";
  public static final String REMOTE_CONFIG_URL = "https://platform.example/config.php?t=";
  public static final String LICENSE_URL = "https://platform.example/api/license.php";
  public static final String SPORTS_URL = "https://platform.example/api/sports.php";
  public static final String DEFAULT_PORTAL = "http://media.example:8080";
  public static final String PLATFORM_URL = "https://platform.example";
  public static final boolean ALLOW_EXTERNAL_PLAYER = true;
  public static final String BUY_URL = "https://platform.example/player.html";
  public static final int PRICE_EUR = 40;
}
