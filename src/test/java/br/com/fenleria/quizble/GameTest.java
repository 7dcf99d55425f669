/*
 * Plays the quiz through Driver, checking the level question shown, right and wrong answers, the
 * three lives with their recovery times, the rewarded-video offer, advancing levels, error
 * reports, interstitials and medals by difficulty. Lives, their times, the level and the reward
 * time are set or read directly in the "Configs" preferences, using the same date pattern as the
 * app's saved times.
 */
package br.com.fenleria.quizble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GameTest extends AppTest {

    /**
     * A time long past, so a life or reward lock with this time has already expired when the game
     * checks it.
     */
    private static final String LOST_LONG_AGO = "01-01-2000 00:00:00";

    private static String inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(c.getTime());
    }

    /** Minutes from now to the time saved under this key. */
    private long minutesUntil(String key) throws Exception {
        long time = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(prefs().getString(key, "")).getTime();
        // Rounding to whole minutes absorbs the seconds between saving and checking, so 9 min 59.5
        // s reads as 10.
        return Math.round((time - System.currentTimeMillis()) / 60000.0);
    }

    private void loseAllLives() {
        // Each lost life's return time is five minutes ahead, so none comes back during the test.
        prefs().edit().putBoolean("vida0", false).putBoolean("vida1", false).putBoolean("vida2", false)
                .putString("tempo0", inMinutes(5)).putString("tempo1", inMinutes(5)).putString("tempo2", inMinutes(5))
                .commit();
    }

    private boolean heartShown(int id) {
        return driver.current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playShowsTheQuestionOfThePlayersLevelAndTheLivingHearts() {
        // Level 3's question with its first life lost: only the first heart must be hidden.
        prefs().edit().putInt("Nivel", 3).putBoolean("vida0", false).putString("tempo0", inMinutes(5)).commit();
        play();
        assertTrue(driver.current() instanceof JogarActivity);
        assertScreen("Qual foi o primeiro milagre de Jesus?", "[A) Multiplicar os pães]", "[B) Andar sobre as águas]",
                "[C) Curar um cego]", "[D) Transformar água em vinho]");
        assertFalse(heartShown(R.id.img_Coracao));
        assertTrue(heartShown(R.id.img_Coracao2));
        assertTrue(heartShown(R.id.img_Coracao3));
    }

    @Test
    public void rightAnswerShowsTheResultAndSendsTheMedalsOfItsDifficulty() {
        logIn("ana");
        play();
        driver.click("A) Noé");
        assertTrue(driver.current() instanceof SucessoActivity);
        assertScreen("Correta: A)Noé\nReferência: Gênesis 6:13-14\nDificuldade: Fácil");
        assertEquals(1, counter("ana", "med_resp"));
        assertEquals(1, counter("ana", "med_certa"));
        assertEquals(1, counter("ana", "med_certa_fac"));
        // The default is true, so this proves a right answer left the first life alive.
        assertTrue(prefs().getBoolean("vida0", true));
    }

    @Test
    public void wrongAnswerCostsALifeAndShowsTheRightOne() throws Exception {
        logIn("ana");
        play();
        driver.click("B) Moisés");
        assertTrue(driver.current() instanceof ErroActivity);
        assertScreen("Correta: A)Noé\nReferência: Gênesis 6:13-14\nDificuldade: Fácil");
        assertFalse(prefs().getBoolean("vida0", true));
        // A wrong answer sets the first life's return time 10 minutes ahead.
        assertEquals(10, minutesUntil("tempo0"));
        assertEquals(1, counter("ana", "med_resp"));
        assertEquals(0, counter("ana", "med_certa"));
    }

    @Test
    public void livesAreLostInTheirOrderEachWithItsTime() throws Exception {
        // Each row is a life key, its time key and the expected minutes; level stays 1 since wrong
        // answers don't advance it, so B) Moisés is wrong each round.
        String[][] losses = {{"vida0", "tempo0", "10"}, {"vida1", "tempo1", "20"}, {"vida2", "tempo2", "25"}};
        for (String[] loss : losses) {
            play();
            driver.click("B) Moisés");
            assertFalse(loss[0], prefs().getBoolean(loss[0], true));
            assertEquals(loss[1], Long.parseLong(loss[2]), minutesUntil(loss[1]));
        }
        // Reviving only vida0 shows the first living life is lost first, again with 10 minutes;
        // then vida1 with 20.
        prefs().edit().putBoolean("vida0", true).commit();
        play();
        driver.click("B) Moisés");
        assertFalse(prefs().getBoolean("vida0", true));
        assertEquals(10, minutesUntil("tempo0"));
        prefs().edit().putBoolean("vida1", true).commit();
        play();
        driver.click("B) Moisés");
        assertFalse(prefs().getBoolean("vida1", true));
        assertEquals(20, minutesUntil("tempo1"));
    }

    @Test
    public void livesComeBackAfterTheirTimeAndWithNoneTheVideoIsOffered() {
        prefs().edit().putBoolean("vida1", false).putString("tempo1", LOST_LONG_AGO).commit();
        play();
        // A life whose time has passed is restored when the game opens.
        assertTrue(prefs().getBoolean("vida1", false));
        assertTrue(heartShown(R.id.img_Coracao2));

        loseAllLives();
        play();
        assertScreen("Vida extra", "Deseja assistir a um vídeo recompensa para ganhar vidas extras ?");
        driver.click("Não");
        assertToasts("Sem vida suficiente. Volte mais tarde.");
        assertTrue(driver.current() instanceof MenuActivity);

        // A reward taken within the last three hours blocks another offer.
        prefs().edit().putString("tempoRecompensa", inMinutes(60)).commit();
        driver.click("Jogar");
        assertToasts("Você já ganhou vidas extras antes e não é possível ganhar mais durante 3 horas.");
        assertTrue(driver.current() instanceof MenuActivity);
    }

    @Test
    public void rewardedVideoGivesTwoLivesForThreeHours() throws Exception {
        loseAllLives();
        play();
        driver.click("Sim");
        assertToasts("Vidas recebidas com sucesso.");
        // The video restores vida1 and vida2 but leaves vida0 lost, and locks further rewards for
        // 180 minutes.
        assertFalse(prefs().getBoolean("vida0", true));
        assertTrue(prefs().getBoolean("vida1", false));
        assertTrue(prefs().getBoolean("vida2", false));
        assertEquals(180, minutesUntil("tempoRecompensa"));

        loseAllLives();
        // With the lock expired and no lives, the offer comes again from Próxima pergunta on the
        // result screen.
        prefs().edit().putString("tempoRecompensa", LOST_LONG_AGO).commit();
        driver.click("B) Moisés");
        driver.click("Próxima pergunta");
        driver.click("Sim");
        assertToasts("Vidas recebidas com sucesso.");
    }

    @Test
    public void nextQuestionAdvancesTheLevelUntilNoneIsLeft() {
        play();
        driver.click("A) Noé");
        driver.click("Próxima pergunta");
        assertTrue(driver.current() instanceof JogarActivity);
        assertScreen("Quem derrotou o gigante Golias?");
        assertEquals(2, prefs().getInt("Nivel", 0));
        // The local database's first question is now 2, so the answered one was removed.
        assertEquals("the answered question is gone", 2, firstId());

        // Level 10 is the last question here, so after answering it Próxima pergunta finds none,
        // stays on the result and is disabled.
        prefs().edit().putInt("Nivel", 10).commit();
        play();
        driver.click("D) Rebeca");
        driver.click("Próxima pergunta");
        assertToasts("Sem mais perguntas encontradas. Volte novamente mais tarde.");
        assertScreen("[Próxima pergunta (off)]");
        assertTrue(driver.current() instanceof SucessoActivity);
    }

    private int firstId() {
        // The question at index 0 of the local database; its first column is the ID.
        Cursor c = new DatabaseHelper(driver.app).getQuestion(0);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    @Test
    public void reportingAQuestionCountsItOnTheServerAndDisablesBothButtons() {
        play();
        driver.click("B) Moisés");
        driver.click("Reportar");
        // One report raises the question's error count on the backend from nothing to 1.
        assertEquals(1, backend.questions.get(1).get("erros"));
        assertToasts("Erro registrado com sucesso.");
        assertScreen("[Pergunta com erro (off)]", "[Reportar (off)]");
    }

    @Test
    public void anInterstitialShowsOnEveryThirdLevel() {
        // Level 3 shows an interstitial after the answer and level 4 does not.
        prefs().edit().putInt("Nivel", 3).commit();
        play();
        driver.click("D) Transformar água em vinho");
        assertTrue((Boolean) ReflectionHelpers.getField(driver.current(), "adShowed"));
        prefs().edit().putInt("Nivel", 4).commit();
        play();
        driver.click("B) 40");
        assertFalse((Boolean) ReflectionHelpers.getField(driver.current(), "adShowed"));
    }

    @Test
    public void resultScreenShowsEachDifficultyAndSendsItsMedal() {
        logIn("bia");
        // bia registers a question of difficulty 0; with ten questions already stored it becomes
        // the eleventh, played at level 11.
        post("registraPergunta.php", "pergunta=Sem nível?&primeira=Sim|true&segunda=b|false&terceira=c|false"
                + "&quarta=d|false&referencia=Rute 1:3&dificuldade=0&user_id=bia");
        // Logging in ana after bia overwrites the stored user, so the answers below count for ana.
        logIn("ana");
        // Each row is a level, its right answer, the difficulty label shown and the counter it
        // raises, or null where no difficulty counter applies.
        String[][] cases = {{"1", "A) Noé", "Fácil", "med_certa_fac"}, {"3", "D) Transformar água em vinho", "Médio",
                "med_certa_med"}, {"6", "B) Elias", "Difícil", "med_certa_dif"}, {"11", "A) Sim", "Sem dificuldade definida", null}};
        for (String[] level : cases) {
            prefs().edit().putInt("Nivel", Integer.parseInt(level[0])).commit();
            play();
            driver.click(level[1]);
            assertScreen("Dificuldade: " + level[2]);
            if (level[3] != null) {
                assertEquals(level[3], 1, counter("ana", level[3]));
            }
        }
        // All four right answers count, including the one with no difficulty.
        assertEquals(4, counter("ana", "med_certa"));
    }
}
