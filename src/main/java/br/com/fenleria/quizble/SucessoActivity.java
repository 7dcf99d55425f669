/*
 * Shows the result screen after a correct answer, with the correct answer, its reference and
 * difficulty read from the local database, and posts a medal record to the server as soon as the
 * screen opens. The shared string field parametros carries the request body: getReference fills
 * it, and gravarMedalhas or gravaErros send it through the SolicitaDados background task. The
 * stored level ("Nivel" in the "Configs" preferences) selects the database row, and trocaNivel
 * advances it before leaving by the next-question button, the menu button or a double back press.
 * An interstitial ad loads on open and shows only on levels divisible by three.
 */
package br.com.fenleria.quizble;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SucessoActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "Configs";
    private Button btnNextQuestion, btnErr, btnRep;
    private DatabaseHelper myDb;
    private TextView txtRef;
    /**
     * nivel is the level read from preferences and rewritten by trocaNivel; count tracks back
     * presses within the two-second window.
     */
    private int nivel, count;
    /**
     * parametros is read by SolicitaDados when the background work runs, so it holds whatever the
     * last caller assigned.
     */
    private String STRING_URL, parametros = "", user, certa;
    boolean isLoggedIn;
    private InterstitialAd mInterstitialAd;
    private boolean adShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sucesso);

        //Request anuncio
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ADMOB_AD_INTERSTITIAL_ID));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialEvents();

        // Defaults apply when a key is absent: level 0, empty user, logged out, and audio on.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        nivel = prefs.getInt("Nivel", 0);
        user = prefs.getString("User", "");
        isLoggedIn = prefs.getBoolean("isLoggedIn", false);
        boolean audioEnabled = prefs.getBoolean("AudioConfig", true);

        btnNextQuestion = findViewById(R.id.btn_NextQuestion);
        btnErr = findViewById(R.id.btn_Err);
        btnRep = findViewById(R.id.btn_Rep);
        txtRef = findViewById(R.id.txt_Ref);

        myDb = new DatabaseHelper(this);

        //Recebe o valor correto
        certa = getIntent().getStringExtra("br.com.fenleria.quizble.correct");

        // getReference must run before gravarMedalhas, because it builds the parametros that the
        // medal request sends.
        getReference();
        gravarMedalhas();


        if(audioEnabled){
            // The player releases itself in its completion listener, so no field keeps it.
            MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.sucesso);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mPlayer.start();
        }
    }

    public void nextQuestion(@SuppressWarnings("unused") View view){
        // The level must advance first, because viewQuestion queries the database with the new
        // nivel.
        trocaNivel();
        viewQuestion(new Intent(this, JogarActivity.class));
    }

    @SuppressLint("SetTextI18n")
    private void getReference(){
        String referencia;
        int dificuldade;
        // Column 0 of the first row is the reference text and column 1 the difficulty.
        Cursor data = myDb.getRefAndDif(nivel);
        data.moveToFirst();
        referencia = data.getString(0);
        dificuldade = data.getInt(1);
        data.close();

        // Difficulty 1, 2 or 3 sets a label and adds the matching per-difficulty medal field; any
        // other value sends only med_resp and med_certa.
        switch(dificuldade){
            case 1:
                txtRef.setText("Correta: " + certa + "\n" + "Referência: " + referencia + "\n" +
                        "Dificuldade: Fácil");
                parametros = "user_id=" + ConexaoServer.codifica(user) + "&med_resp=1&med_certa=1&med_certa_fac=1";
                break;
            case 2:
                txtRef.setText("Correta: " + certa + "\n" + "Referência: " + referencia + "\n" +
                        "Dificuldade: Médio");
                parametros = "user_id=" + ConexaoServer.codifica(user) + "&med_resp=1&med_certa=1&med_certa_med=1";
                break;
            case 3:
                txtRef.setText("Correta: " + certa + "\n" + "Referência: " + referencia + "\n" +
                        "Dificuldade: Difícil");
                parametros = "user_id=" + ConexaoServer.codifica(user) + "&med_resp=1&med_certa=1&med_certa_dif=1";
                break;
            default:
                txtRef.setText("Correta: " + certa + "\n" + "Referência: " + referencia + "\n" +
                        "Dificuldade: Sem dificuldade definida");
                parametros = "user_id=" + ConexaoServer.codifica(user) + "&med_resp=1&med_certa=1";
                break;
        }
    }

    /**
     * Reports the current question: the id in column 0 of the first row for this level is posted
     * as q_id, replacing the medal parameters.
     */
    public void gravaErros(@SuppressWarnings("unused") View view) {
        int q_id;
        Cursor res = myDb.getQuestion(nivel);
        res.moveToFirst();
        q_id = res.getInt(0);
        res.close();

        STRING_URL = "http://www.server.example/registraErros.php";
        parametros = "q_id=" + q_id;
        new SolicitaDados().execute(STRING_URL);
    }

    private void gravarMedalhas(){
        STRING_URL = "http://www.server.example/registraMedalhas.php";
        new SolicitaDados().execute(STRING_URL);
    }

    @SuppressLint("StaticFieldLeak")
    private class SolicitaDados extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return ConexaoServer.postDados(urls[0], parametros);
        }
        @Override
        protected void onPostExecute(String result) {
            // Server replies are matched by substring; any other reply shows nothing.
            if(result.contains("Erro:")){
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }else if(result.contains("É necessário estar logado para ganhar medalhas.")){
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }else if (result.contains("Erro registrado com sucesso.")) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                // After a confirmed report both report buttons are disabled, which blocks a second
                // report from this screen.
                btnErr.setEnabled(false);
                btnRep.setEnabled(false);
            }
        }
    }

    private void viewQuestion(Intent activity){
        Cursor data = myDb.getQuestion(nivel);

        // With no row for the level, the player stays here with the next button disabled; the
        // cursor is closed in both branches.
        if (data.getCount() == 0) {
            Toast.makeText(getApplicationContext(), "Sem mais perguntas encontradas. Volte novamente mais tarde.", Toast.LENGTH_LONG).show();
            btnNextQuestion.setEnabled(false);
        }else {
            data.moveToFirst();
            // The id in column 0 goes to deleteQuestion, which removes id minus 1; columns 1 to 5
            // become the question and its four answers.
            deleteQuestion(data.getInt(0));
            activity.putExtra("br.com.fenleria.quizble.question",data.getString(1));
            activity.putExtra("br.com.fenleria.quizble.fst_resp",data.getString(2));
            activity.putExtra("br.com.fenleria.quizble.sec_resp",data.getString(3));
            activity.putExtra("br.com.fenleria.quizble.trd_resp",data.getString(4));
            activity.putExtra("br.com.fenleria.quizble.frt_resp",data.getString(5));
            activity.putExtra("br.com.fenleria.quizble.Nivel",nivel);
            startActivity(activity);
            finish();
        }
        data.close();
    }

    @SuppressLint("ApplySharedPref")
    private void trocaNivel(){
        Cursor data = myDb.getQuestion(nivel);
        if(data.getCount() > 0) {
            data.moveToFirst();
            nivel = data.getInt(0);
            nivel += 1;
        }else{
            nivel++;
        }
        data.close();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Nivel", nivel);
        // commit writes synchronously, so the level is saved before the next screen starts.
        editor.commit();
    }

    private void deleteQuestion(int num){
        // The database call receives one less than the id passed in, for example 8 becomes 7.
        myDb.deleteQuestion(num - 1);
    }

    //Voltar ao menu
    public void backMenu(@SuppressWarnings("unused") View view) {
        trocaNivel();
        Intent activity = new Intent(this, MenuActivity.class);
        startActivity(activity);
        finish();
    }

    private void interstitialEvents(){
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shows only on levels divisible by three and only once per screen: level 6 shows
                // the ad, level 7 does not.
                if (nivel % 3 == 0 && !adShowed)
                {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdOpened() {
                // Marks the ad as shown so a later load on this screen does not show it again.
                adShowed = true;
            }

            @Override
            public void onAdFailedToLoad(int erro) {
                // Only an internal error triggers a new load; other failure codes leave the ad
                // unloaded.
                if(erro == AdRequest.ERROR_CODE_INTERNAL_ERROR)
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClosed(){
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }

    //Ao pressionar 2 vezes em voltar, retorna ao menu
    @Override
    public void onBackPressed() {
        // A second press inside the window advances the level and opens the menu; finishAffinity
        // also finishes activities below this one in the task.
        if (count >= 1){
            trocaNivel();
            Intent activity = new Intent(this, MenuActivity.class);
            startActivity(activity);
            finish();
            finishAffinity();
        }else {
            Toast.makeText(this, "Pressione voltar novamente para voltar ao menu.", Toast.LENGTH_SHORT).show();
            ++count;
            // After 2000 ms the counter resets, so two presses further apart each only show the
            // hint.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    count = 0;
                }
            }, 2000);
        }
    }
}
