/*
 * Drives the login, sign-up, terms, profile and question-registration screens through Driver and
 * checks the toasts, the screen text, the saved "Configs" preferences and the maps the backend
 * object holds. Accounts and questions are set up beforehand by posting straight to the backend
 * with post(), then screens are opened with open() or reached by clicking. Assertions on toasts
 * drain Driver's toast list, so each check sees only the toasts since the previous one.
 */
package br.com.fenleria.quizble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;

import java.util.Map;

public class AccountTest extends AppTest {

    @Test
    public void loginStoresTheUserOrShowsTheServersReply() {
        // The password is form-encoded here, so the backend receives "s&nha+1", the same text
        // typed into the field below.
        post("registraUsuario.php", "user_id=ana&user_password=s%26nha%2B1");
        open(MenuActivity.class);
        driver.click("Login");
        driver.type("eTxt_Usuario", "ana");
        driver.type("eTxt_Senha", "errada");
        driver.click("Entrar");
        // Failure leaves the user on LoginActivity with the same fields filled in.
        assertToasts("Erro: usuário ou senha inválidos.");
        // The default is true, so reading false proves the app stored false rather than leaving
        // the key unset.
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        assertTrue(driver.current() instanceof LoginActivity);

        // Driver.type clears the field before typing, so only the password changes while "ana"
        // stays in the user field.
        driver.type("eTxt_Senha", "s&nha+1");
        driver.click("Entrar");
        assertToasts("Login efetuado com sucesso.");
        assertTrue(prefs().getBoolean("isLoggedIn", false));
        assertEquals("ana", prefs().getString("User", ""));
        assertEquals("s&nha+1", prefs().getString("Password", ""));
        assertTrue(driver.current() instanceof MenuActivity);
    }

    @Test
    public void signUpNeedsTheTermsAndSendsTheMaskedBirthDate() {
        open(MenuActivity.class);
        driver.click("Login");
        driver.click("Não tem conta? Registre-se");
        driver.type("eTxt_Usuario", "ana");
        driver.type("eTxt_Senha", "s&nha+1");
        driver.type("eTxt_Nome", "Ana Souza");
        driver.type("eTxt_Email", "ana@example.com");
        // Eight digits are typed and the screen must show them with slashes, so the field formats
        // as it receives text.
        driver.type("eTxt_Dt_Nasc", "01021990");
        assertScreen("[eTxt_Dt_Nasc: 01/02/1990]");
        driver.click("Registrar");
        assertToasts("É necessário concordar com os termos de serviço e políticas de privacidade para realizar o registro.");
        // No user exists yet, so an empty map shows the refused form never registered anyone.
        assertTrue(backend.users.isEmpty());

        driver.click("Concordo com os termos");
        driver.click("Registrar");
        assertToasts("Usuario registrado com sucesso.");
        Map<String, Object> ana = backend.users.get("ana");
        assertEquals("s&nha+1", ana.get("user_password"));
        assertEquals("Ana Souza", ana.get("user_name"));
        assertEquals("01/02/1990", ana.get("user_dt_nasc"));
    }

    @Test
    public void termsOpenInTheWebViewAndClose() {
        open(RegUserActivity.class);
        driver.click("Ler os termos de serviço e políticas de privacidade");
        WebView terms = driver.current().findViewById(R.id.web_View);
        assertEquals(View.VISIBLE, terms.getVisibility());
        // The URL is asserted as written, not with the quizble.server host, because only
        // ConexaoServer.postDados rewrites the host.
        assertEquals("http://server.example/termos.html", shadowOf(terms).getLastLoadedUrl());
        assertTrue(((CheckBox) driver.current().findViewById(R.id.cBox_Termo)).isChecked());
        driver.click("Fechar");
        assertEquals(View.GONE, terms.getVisibility());
        assertEquals(View.GONE, driver.current().findViewById(R.id.image_Button).getVisibility());
    }

    @Test
    public void profileNeedsLoginThenShowsMedalsAndOwnQuestionsTenAtATime() {
        open(PerfilActivity.class);
        assertToasts("É necessário estar logado para ver o perfil. Faça o login e tente novamente.");
        // When the profile finishes, Driver.settle pops it, and it was the only activity, so
        // current() may be null; a finishing activity is also accepted.
        assertTrue(driver.current() == null || driver.current().isFinishing());

        logIn("ana");
        // Twelve questions by ana, one more than a ten-item page, so the second page exists and is
        // part full.
        for (int i = 1; i <= 12; i++) {
            post("registraPergunta.php", "pergunta=Pergunta " + i + "&primeira=a|true&segunda=b|false"
                    + "&terceira=c|false&quarta=d|false&referencia=Salmos 23:" + i + "&dificuldade=1&user_id=ana");
        }
        open(PerfilActivity.class);
        // IDs begin at 11 because the backend already holds questions up to key 10, as
        // ErrorPathsTest also asserts.
        assertScreen("Nome de ana (ana)", "<img_Med_Reg: medalha_bronze>", "Registre 30 perguntas",
                "ID:11 | Pergunta 1", "ID:20 | Pergunta 10");
        driver.click("Próximas");
        // Driver.screen writes each text as two spaces plus the text plus a newline, so this one
        // string requires the three lines to be adjacent and in this order.
        assertScreen("ID:21 | Pergunta 11\n  ID:22 | Pergunta 12\n  Sem pergunta registrada");
        driver.click("Anteriores");
        assertScreen("ID:11 | Pergunta 1", "ID:20 | Pergunta 10");
    }

    @Test
    public void profileMedalsFollowTheirThresholds() {
        logIn("ana");
        // The profile reads ana's counters from the backend when it opens, so editing this map
        // before open() sets what it shows.
        Map<String, Object> ana = backend.users.get("ana");
        // Each value sits on a threshold or one below it: 99 shows no medal and the 100 goal, 249
        // stays bronze under 250, while 30, 50, 150 and 400 each reach the next medal.
        ana.put("med_resp", 99);
        ana.put("med_certa", 50);
        ana.put("med_reg", 30);
        ana.put("med_sorteio", 50);
        ana.put("med_certa_fac", 249);
        ana.put("med_certa_med", 400);
        ana.put("med_certa_dif", 150);
        ana.put("med_presenca", 29);
        open(PerfilActivity.class);
        String screen = driver.screen();
        // Driver.screen lists an ImageView only when it is shown and has a drawable, so no
        // "<img_Med_Resp" line means no medal image for 99 answers.
        assertFalse(screen, screen.contains("<img_Med_Resp"));
        assertScreen("Responda 100 perguntas",
                "<img_Med_Certa: medalha_bronze>", "Responda 500 perguntas corretamente",
                "<img_Med_Reg: medalha_prata>", "Registre 100 perguntas",
                "<img_Med_Sorteio: medalha_ouro>", "Participou de 50 sorteios",
                "<img_Med_Fac: medalha_bronze>", "Responda 250 perguntas fáceis corretamente",
                "<img_Med_Medio: medalha_ouro>", "400 perguntas médias respondidas corretamente",
                "<img_Med_Dif: medalha_prata>", "Responda 300 perguntas difíceis corretamente",
                "<img_Med_Pres: medalha_bronze>", "Marque presença em 1 mês no QuizBle");
    }

    @Test
    public void registeringAQuestionNeedsLoginAnswerAndDifficultyThenReachesTheServer() {
        open(RegQuestionActivity.class);
        assertToasts("É necessário estar logado para registrar uma pergunta. Faça o login e tente novamente.");

        logIn("ana");
        open(RegQuestionActivity.class);
        driver.type("eTxt_Pergunta", "Quem negou Jesus três vezes?");
        driver.type("eTxt_PriResp", "João");
        driver.type("eTxt_SegResp", "Pedro");
        driver.type("eTxt_TerResp", "Tiago");
        driver.type("eTxt_QuaResp", "Judas");
        // The "&" in the reference would split the form body unless encoded, so matching it on the
        // backend checks the encoding.
        driver.type("eTxt_Ref", "Lucas 22:61 & João 18:27");
        driver.click("Registrar");
        // Choosing neither the right answer nor the difficulty triggers this toast before any
        // confirmation.
        assertToasts("Escolha a correta e/ou selecione a dificuldade.");
        driver.click("Segunda");
        driver.click("Médio");
        driver.click("Registrar");
        assertScreen("A resposta correta é mesmo a Segunda");
        driver.click("Sim");
        assertToasts("Pergunta registrada com sucesso.");

        Map<String, Object> question = backend.questions.lastEntry().getValue();
        assertEquals("Quem negou Jesus três vezes?", question.get("question"));
        assertEquals("João|false", question.get("fst_resp"));
        assertEquals("Pedro|true", question.get("sec_resp"));
        assertEquals("Judas|false", question.get("frt_resp"));
        assertEquals("Lucas 22:61 & João 18:27", question.get("ref_resp"));
        // Médio is stored as difficulty 2.
        assertEquals(2, question.get("dif_resp"));
        assertEquals("ana", question.get("user_id"));
        assertEquals(1, counter("ana", "med_reg"));
        // After success the form is cleared and the answer and difficulty choices are unchecked.
        assertScreen("[eTxt_Pergunta: ]", "[eTxt_Ref: ]", "( ) Segunda", "( ) Médio");
    }
}
