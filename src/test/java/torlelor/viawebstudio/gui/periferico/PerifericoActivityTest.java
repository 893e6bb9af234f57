/*
 * Opens the 12345678 alarm from Início and waits for its peripherals and program cache. It then
 * opens peripheral screens by bus address from the started intents. Address 1 is a known model:
 * its data rows are listed, and Programar launches MenuProgActivity with that address. Address 2
 * is a model with no menu on the server: it is shown as unsupported, and tapping Programar starts
 * nothing.
 */
package torlelor.viawebstudio.gui.periferico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import torlelor.viawebstudio.gui.Ambiente;
import torlelor.viawebstudio.gui.alarme.AlarmeActivity;
import torlelor.viawebstudio.gui.inicio.InicioActivity;
import torlelor.viawebstudio.gui.menuprog.MenuProgActivity;

@RunWith(RobolectricTestRunner.class)
public class PerifericoActivityTest {

    @Rule
    public final Ambiente amb = new Ambiente();

    /**
     * Taps the bloco for the given address, builds the screen from the intent it started, and
     * waits until the program cache sync stops.
     */
    private PerifericoActivity abrir(AlarmeActivity alarme, int endereco) {
        Ambiente.tocar(alarme, "PerifericoBloco" + endereco);
        Intent intent = shadowOf(alarme).getNextStartedActivity();
        final PerifericoActivity p = Robolectric.buildActivity(PerifericoActivity.class, intent).setup().get();
        Ambiente.esperar(() -> !p.getCacheProgSync().estaSincronizando());
        return p;
    }

    @Test
    public void perifericoMostraDadosEProgramacao() {
        InicioActivity inicio = amb.abrir(InicioActivity.class, null);
        Ambiente.tocar(inicio, "12345678");
        final AlarmeActivity a = Robolectric.buildActivity(AlarmeActivity.class, shadowOf(inicio).getNextStartedActivity()).setup().get();
        // Both loads must end first, or the peripheral blocos may not exist yet.
        Ambiente.esperar(() -> !a.carregandoPerifericos && !a.getCacheProgSync().estaSincronizando());

        PerifericoActivity p = abrir(a, 1);
        assertEquals(Arrays.asList("Central VW16Z", "Programar periférico", "Dados do periférico", "Modelo do periférico | Central VW16Z",
                "Número de série | 12345678", "Versão de hardware | 1.0.0", "Versão de firmware | 1.2.7",
                "Endereço no barramento | 001", "Estado do periférico | Funcionando normalmente"), Ambiente.textos(p));
        // The root menu has no version bounds: it fits, and the tap opens the menu.
        Ambiente.tocar(p, ProgramarBloco.ID);
        Intent menu = shadowOf(p).getNextStartedActivity();
        assertEquals(MenuProgActivity.class.getName(), menu.getComponent().getClassName());
        // The menu's address extra is the bus address of the tapped peripheral.
        assertEquals(1, menu.getByteExtra("MenuProgActivity.Endereco", (byte) 0));

        // A model the server has no menu for: not programmable, the tap does nothing.
        p = abrir(a, 2);
        assertEquals(Arrays.asList("Periférico desconhecido", "Programar periférico | Periférico não suportado"), Ambiente.textos(p).subList(0, 2));
        Ambiente.tocar(p, ProgramarBloco.ID);
        // No activity was started, so the tap on an unsupported peripheral does nothing.
        assertNull(shadowOf(p).getNextStartedActivity());
    }
}
