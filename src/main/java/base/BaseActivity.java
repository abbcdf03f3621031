package base;

/**
 * Base of the app's own screens.
 */
public class BaseActivity extends e.b_2 {
}
