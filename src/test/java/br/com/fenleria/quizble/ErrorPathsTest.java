/*
 * Checks the app's handling of refusals and failures: the backend rejecting a request, the backend
 * being stopped, an incomplete question form and a missing network connection, each seen through
 * toasts, screen text and backend state.
 */
package br.com.fenleria.quizble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;

import java.util.List;

public class ErrorPathsTest extends AppTest {

    @Test
    public void resultScreensShowTheServersRefusals() {
        play();
        driver.click("A) Noé");
        // With no login the right answer still shows the result, but the backend refuses the
        // medals.
        assertToasts("É necessário estar logado para ganhar medalhas.");

        // Question 1 is the one just answered, so reporting it now finds nothing on the backend.
        backend.questions.remove(1);
        driver.click("Reportar");
        assertToasts("Erro: pergunta não encontrada.");
        // After the refusal both buttons stay enabled, with no "(off)" mark.
        assertScreen("[Pergunta com erro]", "[Reportar]");
    }

    @Test
    public void profileGoesBackToTheMenuWhenTheServerIsUnreachable() {
        logIn("ana");
        // postDados returns the exception's toString when the connection fails, so the toast below
        // holds an exception class name.
        backend.stop();
        open(PerfilActivity.class);
        List<String> toasts = driver.toasts();
        assertTrue(toasts.toString(), toasts.get(0).contains("Exception"));
        assertTrue(driver.current() instanceof MenuActivity);
    }

    @Test
    public void questionFormNeedsEveryFieldAConfirmationAndAConnection() {
        logIn("ana");
        open(RegQuestionActivity.class);
        driver.type("eTxt_Pergunta", "Quem escreveu Atos?");
        driver.click("Primeira");
        driver.click("Fácil");
        driver.click("Registrar");
        // Declining the confirmation asks again for the right answer.
        driver.click("Não");
        assertToasts("Escolha a correta.");
        driver.click("Registrar");
        driver.click("Sim");
        assertToasts("Preencha todos os campos.");

        ConnectivityManager connectivity = driver.app.getSystemService(ConnectivityManager.class);
        // A null active network makes the app report no connection before posting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        driver.click("Registrar");
        driver.click("Sim");
        assertToasts("Sem conexão com a internet, conecte-se antes e tente novamente mais tarde.");
        // The last key is still 10, so none of the three attempts added a question.
        assertEquals(10, (int) backend.questions.lastKey());
    }
}
