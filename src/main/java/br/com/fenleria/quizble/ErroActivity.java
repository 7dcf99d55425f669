/*
 * Shows the screen after a wrong answer, with the correct answer passed in by Intent and the
 * stored reference and difficulty of the current question. On open it also reports a medal to the
 * server and may play an error sound. The next-question, menu and double-back paths all advance
 * and save the level through trocaNivel before leaving. Server calls go through SolicitaDados,
 * which reads the shared STRING_URL and parametros fields.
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

public class ErroActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "Configs";

    private DatabaseHelper myDb;
    /**
     * Current level, which doubles as the lowest question id to look up; queries use the first row
     * with id_question >= nivel.
     */
    private int nivel;
    private Button btnNextQuestion;
    private Button btnErr;
    private Button btnRep;
    private TextView txtRef;
    private String user;
    boolean isLoggedIn;
    private String certa;
    private String STRING_URL;
    /**
     * Request body for the next SolicitaDados. It is read when doInBackground runs, not when
     * execute is called.
     */
    private String parametros = "";
    private boolean adShowed = false;
    private InterstitialAd mInterstitialAd;
    /**
     * Back presses in the last two seconds; a press while it is 1 leaves the screen.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erro);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ADMOB_AD_INTERSTITIAL_ID));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialEvents();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        nivel = settings.getInt("Nivel", 1);
        user = settings.getString("User","");
        isLoggedIn = settings.getBoolean("isLoggedIn", false);
        boolean conf = settings.getBoolean("AudioConfig", true);

        btnNextQuestion = findViewById(R.id.btn_NextQuestion);
        btnErr = findViewById(R.id.btn_Err);
        btnRep = findViewById(R.id.btn_Rep);

        txtRef = findViewById(R.id.txt_Ref);

        myDb = new DatabaseHelper(this);

        certa = getIntent().getStringExtra("br.com.fenleria.quizble.correct");

        getReference();
        gravarMedalhas();
        if(conf){
            MediaPlayer mp = MediaPlayer.create(this, R.raw.erro);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }

    public void nextQuestion(View view) {
        // The level is advanced and saved before viewQuestion runs, so the lookup there finds the
        // question after the current one.
        trocaNivel();
        Intent i = new Intent(this, JogarActivity.class);
        viewQuestion(i);
    }

    @SuppressLint("SetTextI18n")
    private void getReference(){
        Cursor c = myDb.getRefAndDif(nivel);
        // Needs at least one row with id_question >= nivel; the reads below expect that row.
        c.moveToFirst();

        String referencia = c.getString(0);

        int dif = c.getInt(1);
        c.close();

        // Maps dif 1, 2 and 3 to the easy, medium and hard labels; any other stored value, such as
        // 0, gets the undefined-difficulty text.
        switch (dif){
            case 1:
                txtRef.setText("Correta: " + certa + "\nReferência: " + referencia + "\nDificuldade: Fácil");
                break;
            case 2:
                txtRef.setText("Correta: " + certa + "\nReferência: " + referencia + "\nDificuldade: Médio");
                break;
            case 3:
                txtRef.setText("Correta: " + certa + "\nReferência: " + referencia + "\nDificuldade: Difícil");
                break;
            default:
                txtRef.setText("Correta: " + certa + "\nReferência: " + referencia + "\nDificuldade: Sem dificuldade definida");
        }
    }

    public void gravaErros(View view){

        Cursor c = myDb.getQuestion(nivel);
        c.moveToFirst();
        // The level has not moved yet here, so the first row at or above nivel is the question
        // just answered, and its id is reported.
        int id = c.getInt(0);
        c.close();
        STRING_URL = "http://www.backend.example/registraErros.php";
        parametros = "q_id=" + id;
        new SolicitaDados().execute(STRING_URL);
    }

    private void gravarMedalhas (){

        STRING_URL = "http://www.backend.example/registraMedalhas.php";
        parametros = "user_id=" + ConexaoServer.codifica(user) + "&med_resp=1";
        new SolicitaDados().execute(STRING_URL);
    }


    @SuppressLint("StaticFieldLeak")
    private class SolicitaDados extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return ConexaoServer.postDados(params[0], parametros);
        }


        @Override
        protected void onPostExecute(String resultado) {
            // Responses are told apart by substring; text that matches none of these branches
            // shows nothing.
            if(resultado.contains("Erro:")){
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
            }else if(resultado.contains("É necessário estar logado para ganhar medalhas.")){
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
            }else if(resultado.contains("Erro registrado com sucesso.")){
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();
                // Disabling both buttons after a recorded error stops the same question from being
                // reported twice.
                btnErr.setEnabled(false);
                btnRep.setEnabled(false);
            }
        }
    }


    private void viewQuestion(Intent i){
        Cursor c = myDb.getQuestion(nivel);
        // With no question at or above the new level, the player stays here with the next button
        // disabled.
        if(c.getCount()==0){
            Toast.makeText(getApplicationContext(), "Sem mais perguntas encontradas. Volte novamente mais tarde.", Toast.LENGTH_LONG).show();

            btnNextQuestion.setEnabled(false);
        } else{
            c.moveToFirst();

            // For example, if the answered row has id 7, trocaNivel sets the level to 8. When the
            // next row is id 8, row 7 is deleted, so the answered question is not served again.
            deleteQuestion(c.getInt(0));

            i.putExtra("br.com.fenleria.quizble.question", c.getString(1));
            i.putExtra("br.com.fenleria.quizble.fst_resp", c.getString(2));
            i.putExtra("br.com.fenleria.quizble.sec_resp", c.getString(3));
            i.putExtra("br.com.fenleria.quizble.trd_resp", c.getString(4));
            i.putExtra("br.com.fenleria.quizble.frt_resp", c.getString(5));
            i.putExtra("br.com.fenleria.quizble.Nivel", nivel);

            startActivity(i);
            finish();
        }
        c.close();
    }

    @SuppressLint("ApplySharedPref")
    private void trocaNivel(){

        Cursor c = myDb.getQuestion(nivel);

        // The new level is one past the first matching row's id, so gaps in ids are skipped. With
        // level 5 and a next row of id 7 the level becomes 8; with no rows it goes from 5 to 6.
        if(c.getCount()>0){
            c.moveToFirst();
            nivel = c.getInt(0);
            nivel = nivel + 1;
        }else {
            nivel = nivel + 1;
        }
        c.close();
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putInt("Nivel", nivel);
        // commit writes synchronously, so the next screen reads the new level.
        editor.commit();
    }

    // Removes the question stored just before the given id
    private void deleteQuestion(int id){
        myDb.deleteQuestion(id-1);
    }

    public void backMenu(View view){
        trocaNivel();
        Intent i = new Intent(this, MenuActivity.class);
        startActivity(i);
        finish();
    }

    private void interstitialEvents(){
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad shows only when the level is a multiple of 3, such as 3, 6 or 9, and at
                // most once for this screen.
                if(nivel % 3 == 0) {
                    if(!adShowed) mInterstitialAd.show();
                }
            }

            @Override
            public void onAdOpened() {
                adShowed = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only an internal error triggers a reload; after any other load failure this
                // screen shows no ad.
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms advances the level, opens the menu and finishes every
        // activity of this task. The first press only warns the player and starts the timer that
        // resets count.
        if(count >= 1){
            trocaNivel();
            Intent i = new Intent(this, MenuActivity.class);
            startActivity(i);
            finish();
            finishAffinity();
        }else{
            Toast.makeText(this, "Pressione voltar novamente para voltar ao menu.", Toast.LENGTH_SHORT).show();
            count++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    count = 0;
                }
            }, 2000);
        }
    }
}
