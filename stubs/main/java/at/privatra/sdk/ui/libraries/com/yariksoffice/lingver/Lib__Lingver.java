package at.privatra.sdk.ui.libraries.com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Replacement (stubs/) for the Lingver library, which no Maven repository serves: the app's own
 * language. It keeps the system's locale from its start, and sets the chosen locale (or the
 * system's again) as the default locale and on the resources of the given context and of the
 * application.
 */
public final class Lib__Lingver {

    private static Lib__Lingver instance;

    private final Application application;
    private final Locale systemLocale = Locale.getDefault();

    private Lib__Lingver(Application application) {
        this.application = application;
    }

    public static Lib__Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver should be initialized first");
        }
        return instance;
    }

    public static Lib__Lingver init(Application application, Locale defaultLocale) {
        if (instance != null) {
            throw new IllegalStateException("Already initialized");
        }
        instance = new Lib__Lingver(application);
        instance.setLocale(application, defaultLocale);
        return instance;
    }

    public void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        update(context, locale);
        if (context != application) {
            update(application, locale);
        }
    }

    public void setFollowSystemLocale(Context context) {
        setLocale(context, systemLocale);
    }

    @SuppressWarnings("deprecation")
    private static void update(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
