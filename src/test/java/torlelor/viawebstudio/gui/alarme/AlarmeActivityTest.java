/*
 * Checks the alarm screen reached by tapping an installation on the start screen, inside the
 * Ambiente rule. A Direct alarm lists three peripherals and reloads after the panel drops one. A
 * cloud alarm reads the same list through the server. A stopped panel ends in the communication
 * error dialog. Each screen is awaited until the peripheral load and both syncs have ended.
 */
package torlelor.viawebstudio.gui.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import torlelor.viawebstudio.gui.Ambiente;
import torlelor.viawebstudio.gui.inicio.InicioActivity;

@RunWith(RobolectricTestRunner.class)
public class AlarmeActivityTest {

    /**
     * Expected rows, with texts joined by " | " as Ambiente.textos builds them; the third
     * peripheral has no known serial and does not respond.
     */
    private static final String CENTRAL = "Central VW16Z | Endereço 001, número de série 12345678",
            TECLADO = "Periférico desconhecido | Endereço 002, número de série 87654321",
            MUDO = "Periférico desconhecido | Endereço 003, número de série desconhecido | Periférico não responde";

    @Rule
    public final Ambiente amb = new Ambiente();

    /** Taps the alarm on the start screen and waits for the peripheral load and the name query. */
    private AlarmeActivity abrirAlarme(InicioActivity inicio, String user) {
        Ambiente.tocar(inicio, user);
        // The tap on the start screen only queues the intent; it is taken here to build the alarm
        // screen.
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        // Not amb.abrir: a command that changes the install (e.g. 0x02) leaves a config sync pending.
        final AlarmeActivity a = Robolectric.buildActivity(AlarmeActivity.class, intent).setup().get();
        Ambiente.esperar(() -> !a.carregandoPerifericos && !a.getCacheProgSync().estaSincronizando() && !a.getConfigSync().estaSincronizando());
        return a;
    }

    @Test
    public void alarmeDirectListaPerifericosComNomesERecarrega() {
        final AlarmeActivity a = abrirAlarme(amb.abrir(InicioActivity.class, null), "12345678");
        List<String> t = Ambiente.textos(a);
        assertEquals("Loja Centro", t.get(0));
        assertEquals("Número de série | 12345678", t.get(1));
        assertTrue(t.get(2).startsWith("Tipo de conexão"));
        assertEquals(Arrays.asList("Verificar conexões", "Recarregar periféricos", "Log de eventos", "Periféricos da instalação",
                CENTRAL, TECLADO, MUDO), t.subList(3, t.size()));

        // The panel loses a peripheral: the reload reads the list again.
        synchronized (amb.central) {
            amb.central.perifericos.remove(2);
        }
        Ambiente.tocar(a, RecarregarPerifBloco.ID);
        Ambiente.esperar(() -> !a.carregandoPerifericos);
        t = Ambiente.textos(a);
        // Starting at index 4 skips the "Verificar conexões" row; the rest matches the first
        // screen minus MUDO.
        assertEquals(Arrays.asList("Recarregar periféricos", "Log de eventos", "Periféricos da instalação", CENTRAL, TECLADO),
                t.subList(4, t.size()));
        assertFalse(a.commandControl.estaProcessando());
    }

    @Test
    public void alarmeCloudLePerifericosPeloServidor() {
        InicioActivity inicio = amb.abrir(InicioActivity.class, null);
        // Protocol unknown: the run asks the panel's information (0x02) before the list.
        inicio.memoryStorage.getConfig().alarmes.get("87654321@cloud").setProtocoloNovo(null);
        AlarmeActivity a = abrirAlarme(inicio, "87654321@cloud");
        List<String> t = Ambiente.textos(a);
        assertEquals("Casa de Praia", t.get(0));
        assertEquals(Arrays.asList(CENTRAL, TECLADO, MUDO), t.subList(t.size() - 3, t.size()));
        // After the 0x02 query the installation's protocol flag is known again and set to true,
        // and the cloud path has recorded the time of its last command.
        assertEquals(Boolean.TRUE, a.install.getProtocoloNovo());
        assertNotNull(a.install.dataUltimoComandoAlarmenet);
    }

    @Test
    public void centralSemRespostaMostraErroDeComunicacao() {
        InicioActivity inicio = amb.abrir(InicioActivity.class, null);
        // The panel is stopped before the alarm screen opens, so its commands get no reply. The
        // peripheral list stays empty, and the alert fragment stays under its tag.
        amb.central.stop();
        AlarmeActivity a = abrirAlarme(inicio, "12345678");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("BaseInstallActivity.commAlerta"));
        assertEquals("Erro de comunicação com o alarme", shadowOf(d).getTitle());
        assertEquals("Alarme não está respondendo, verifique suas conexões e tente novamente", shadowOf(d).getMessage());
        assertEquals(0, a.install.perifericos.size());
    }
}
