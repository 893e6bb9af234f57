package torlelor.viawebstudio;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebstudio.gui.Ambiente;
import torlelor.viawebstudio.gui.BaseActivity;

/**
 * The start command (README "Start"): the stand-ins with the seed data, the manifest's launcher activity signed in
 * with the local account, and what its screen shows. Not named *Test, so the normal run skips it:
 * mvn -B -ntp -q test -Dtest=IniciarApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

	@Rule
	public final Ambiente amb = new Ambiente();

	@Test
	@SuppressWarnings("unchecked")
	public void iniciar() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(amb.ctx.getPackageName());
		ResolveInfo ri = amb.ctx.getPackageManager().resolveActivity(launcher, 0);
		Class<? extends BaseActivity> tela = (Class<? extends BaseActivity>) Class.forName(ri.activityInfo.name);
		BaseActivity act = amb.abrir(tela, launcher.setClassName(amb.ctx, ri.activityInfo.name));
		System.out.println("== " + ri.activityInfo.name + " (cloud http://127.0.0.1:" + amb.servidor.getPorta() + "/)");
		for (String linha : Ambiente.textos(act))
			System.out.println(linha);
	}
}
