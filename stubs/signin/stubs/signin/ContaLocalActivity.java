// Stand-in for the Facebook/Google sign-in screens: not the real SDKs. It signs in the local test
// account at once (prefs "Configuracoes": conta_id), remembers it there and
// answers RESULT_OK with the account.
package stubs.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ContaLocalActivity extends Activity {

    public static final String REDE = "rede";   // "facebook" ou "google"

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String rede = getIntent().getStringExtra(REDE);
        prefs(this).edit().putBoolean("conectado_" + rede, true).apply();
        setResult(RESULT_OK, new Intent().putExtra("id", id(this)));
        finish();
    }

    public static Intent intent(Context ctx, String rede) {
        return new Intent(ctx, ContaLocalActivity.class).putExtra(REDE, rede);
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("Configuracoes", Context.MODE_PRIVATE);
    }

    public static String id(Context ctx) {
        return prefs(ctx).getString("conta_id", "100200300");
    }

    public static boolean conectado(Context ctx, String rede) {
        return ctx != null && prefs(ctx).getBoolean("conectado_" + rede, false);
    }

    public static void desconectar(Context ctx, String rede) {
        if (ctx != null) prefs(ctx).edit().remove("conectado_" + rede).apply();
    }

    // The app context, for the SDK calls that get none (the real SDKs keep their own).
    public static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
