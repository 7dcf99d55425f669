package br.com.fenleria.quizble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MenuTest extends AppTest {

    @Test
    public void splashLogsInWithTheSavedUserThenOpensTheMenu() {
        logIn("ana");
        prefs().edit().putBoolean("isLoggedIn", false).commit();
        driver.launch();
        assertTrue(prefs().getBoolean("isLoggedIn", false));
        assertToasts("Login automatico efetuado com sucesso.");
        assertTrue(driver.current() instanceof InicialActivity);
        driver.advance(3000);
        assertTrue(driver.current() instanceof MenuActivity);
    }

    @Test
    public void splashWithAWrongOrNoSavedUserLogsOut() {
        logIn("ana");
        prefs().edit().putString("Password", "errada").commit();
        driver.launch();
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        assertToasts("Não foi possivel realizar o Login Automático. Tente realizar o login manualmente.");
    }

    @Test
    public void menuInstallsDownloadsRemovesOwnQuestionsAndSendsPresenceOncePerDay() {
        logIn("ana");
        post("registraPergunta.php", "pergunta=Minha?&primeira=a|true&segunda=b|false&terceira=c|false"
                + "&quarta=d|false&referencia=Rute 1:1&dificuldade=1&user_id=ana");
        open(MenuActivity.class);
        DatabaseHelper db = new DatabaseHelper(driver.app);
        assertEquals("bundled 1-6, downloaded 7-11", 11, db.getCountQuestions());
        assertEquals(1, counter("ana", "med_presenca"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.HOUR, 24);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(tomorrow.getTime()), prefs().getString("presenca", ""));

        logIn("bia");
        post("registraPergunta.php", "pergunta=Outra?&primeira=a|true&segunda=b|false&terceira=c|false"
                + "&quarta=d|false&referencia=Rute 1:2&dificuldade=2&user_id=bia");
        prefs().edit().putString("User", "ana").commit();
        open(MenuActivity.class);
        assertEquals("ana's own question removed, bia's downloaded", 11, db.getCountQuestions());
        assertEquals(12, db.getLastQuestionId());
        assertEquals(1, counter("ana", "med_presenca"));

        logIn("ana&bia");
        prefs().edit().putString("presenca", "01-01-2000").commit();
        open(MenuActivity.class);
        assertEquals(1, counter("ana&bia", "med_presenca"));
    }

    @Test
    public void soundButtonTurnsSoundsOffAndOn() {
        open(MenuActivity.class);
        driver.click("Sons");
        assertFalse(prefs().getBoolean("AudioConfig", true));
        assertToasts("Sons desativados");
        driver.click("Sons");
        assertTrue(prefs().getBoolean("AudioConfig", false));
        assertToasts("Sons ativados");
    }

    @Test
    public void withNoQuestionLeftTheMenuAsksForNewOnes() {
        prefs().edit().putInt("Nivel", 100).commit();
        open(MenuActivity.class);
        driver.click("Jogar");
        assertScreen("Sem perguntas", "Você pode nos ajudar criando novas perguntas");
        driver.click("Sim");
        assertToasts("É necessário estar logado para registrar perguntas.");
        assertTrue(driver.current() instanceof MenuActivity);

        logIn("ana");
        open(MenuActivity.class);
        driver.click("Jogar");
        driver.click("Sim");
        assertTrue(driver.current() instanceof RegQuestionActivity);
    }

    @Test
    public void backReturnsToTheMenuOnTheSecondPressOrByItsButton() {
        play();
        driver.back();
        assertToasts("Pressione voltar novamente para voltar ao menu.");
        assertTrue(driver.current() instanceof JogarActivity);
        driver.back();
        assertTrue(driver.current() instanceof MenuActivity);

        driver.click("Jogar");
        driver.click("A) Noé");
        driver.click("Menu");
        assertTrue(driver.current() instanceof MenuActivity);
        assertEquals("the answered level is left behind", 2, prefs().getInt("Nivel", 0));
        driver.back();
        assertToasts("Pressione voltar novamente para sair do jogo.");
    }

    @Test
    public void raffleSharesTheGameOrSaysGoodbye() {
        open(MenuActivity.class);
        driver.click("Sorteios");
        assertScreen("Começaremos a realizar sorteios quando atingirmos os 5000 usuários ativos.");
        driver.click("Sim");
        Intent share = driver.started.get(driver.started.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=br.com.fenleria.quizble"));
        assertTrue(driver.current() instanceof MenuActivity);

        driver.click("Sorteios");
        driver.click("Não");
        assertToasts("Tudo bem então :(\nVolte novamente mais tarde para participar de sorteios.");
        assertTrue(driver.current() instanceof MenuActivity);
    }
}
