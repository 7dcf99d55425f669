/*
 * Runs the main menu: on creation it reads saved settings, copies the bundled question database
 * into the app's databases folder when needed, and asks the server for enough questions to reach
 * 100 locally. It also has DatabaseHelper delete questions by the logged-in user's id and reports
 * a presence medal once the stored presence date has been reached. Server calls go through the
 * inner SolicitaDados task, which copies parametros when it is constructed, so callers assign
 * parametros just before creating a task. Every reply returns to one onPostExecute, which routes
 * it by its text. Play loads one question at the saved level, or offers question registration when
 * none is left.
 */
package br.com.fenleria.quizble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * Preferences file shared with PerfilActivity, which reads the same User and isLoggedIn keys.
     */
    private static final String PREFS_NAME = "Configs";

    /**
     * Question level from the Nivel preference, default 1, passed to getQuestion and forwarded to
     * the game screen.
     */
    private int nivel;
    private String user;
    /**
     * needsUpdate defaults to true, so a first launch always copies the bundled database;
     * isLoggedIn together with a non-empty user gates deletion, the medal request and question
     * registration.
     */
    private boolean needsUpdate, isLoggedIn;

    private DatabaseHelper myDb;

    private Intent intent;
    private RewardedVideoAd mRewardedVideoAd;

    private int count = 0;

    //Variáveis para conexão
    private String parametros;
    private static String STRING_URL = "http://server.example/buscaPerguntas.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        if (!mRewardedVideoAd.isLoaded()) {
            loadRewardedVideoAd();
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        nivel = settings.getInt("Nivel", 1);
        needsUpdate = settings.getBoolean("Update", true);
        isLoggedIn = settings.getBoolean("isLoggedIn", false);
        user = settings.getString("User", "");

        // Must run before DatabaseHelper is built and before getQuestions counts stored rows.
        createOrUpdateDB();

        myDb = new DatabaseHelper(this);

        // getQuestions and getMedPresenca may each start a task; the order is safe because each
        // task keeps its own copy of parametros.
        getQuestions();
        deleteAuthorQuestion();
        getMedPresenca();
    }

    /**
     * Runs only for a logged-in user with a non-empty id; which rows go is decided by
     * DatabaseHelper from that id.
     */
    private void deleteAuthorQuestion() {
        if (isLoggedIn && !user.isEmpty()) {
            myDb.deleteAuthorQuestion(user);
        }
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build());
    }

    /**
     * presenca is parsed as midnight of a dd-MM-yyyy date, and the medal request goes out once the
     * current time is past it. The default lies in the past, so the first check sends; after a
     * success during day D the stored value is day D+1, so launches before that midnight send
     * nothing.
     */
    private void getMedPresenca() {
        if (isLoggedIn && !user.isEmpty()) {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String data = settings.getString("presenca", "01-01-2000");
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            Date datatime = null;

            try {
                datatime = formatter.parse(data);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date agora = Calendar.getInstance().getTime();

            if (agora.after(datatime)) {
                // Assigned immediately before the task is built, since the task copies this field
                // at construction.
                parametros = "user_id=" + ConexaoServer.codifica(this.user) + "&med_presenca=1";
                new SolicitaDados().execute("http://server.example/registraMedalhas.php");
            }
        }
    }

    /**
     * mkdir returns true only when the databases folder did not exist and was just created, so the
     * asset is copied on first launch or when needsUpdate is true; an existing QuizBle.db is
     * overwritten.
     */
    @SuppressLint("ApplySharedPref")
    private void createOrUpdateDB() {
        //Busca o diretório padrão para salvar DB
        String folderName = getApplicationInfo().dataDir;

        //Se pasta do database não existe ou app precisa ser atualizado
        if( new File(folderName+"/databases").mkdir() || needsUpdate){

            //Aponta para base de dados atual
            File db = new File(folderName + "/databases/" + "QuizBle.db");

            //Lê base de dados da propria aplicação
            //Cria arquivo onde a base de dados será salva
            try (InputStream in = getAssets().open("questions.db");
                 OutputStream out = new FileOutputStream(db)) {

                //Preenche arquivo com o conteúdo da base de dados
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream; each chunk of up to 1024 bytes is written
                // exactly as read.
                while ((length = in.read(buffer)) > 0){
                    out.write(buffer, 0, length);
                }
                out.flush();

            } catch (IOException e) {
                e.printStackTrace();
                // On a failed copy the Update preference and presenca keep their old values, so a
                // pending update is tried again on the next launch.
                return;
            }

            needsUpdate = false;

            //Grava nas configurações que o update já foi realizado
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("Update", needsUpdate);
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            Date hoje = Calendar.getInstance().getTime();
            // Setting presenca to today lets getMedPresenca, called later in the same onCreate,
            // send at once, because the current time is already past today's midnight.
            editor.putString("presenca", formatter.format(hoje));
            // commit writes synchronously, so both values are stored before the database is
            // opened.
            editor.commit();
        }
    }

    private void getQuestions() {
        // Sends the id from getLastQuestionId as val1 and the shortfall below 100 as val2; for
        // example 60 stored rows and id 240 give val1=240&val2=40.
        if(myDb.getCountQuestions() < 100) {
            this.parametros = "val1=" + myDb.getLastQuestionId() + "&val2=" + (100 - myDb.getCountQuestions()) + "&user_id=" + ConexaoServer.codifica(this.user);
            new SolicitaDados().execute(STRING_URL);
        }
    }

    /**
     * Expects a JSON array of question objects and inserts each through DatabaseHelper with its
     * server id and the difficulty read from dif_resp.
     */
    private void addData(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = new JSONObject(jsonArray.getString(i));

                int id = jsonObject.getInt("id_question");
                String question = jsonObject.getString("question");
                String fst_resp = jsonObject.getString("fst_resp");
                String sec_resp = jsonObject.getString("sec_resp");
                String trd_resp = jsonObject.getString("trd_resp");
                String frt_resp = jsonObject.getString("frt_resp");
                String ref_resp = jsonObject.getString("ref_resp");
                int dif_level = jsonObject.getInt("dif_resp");
                String user_id = jsonObject.getString("user_id");

                myDb.insertQuestion(id, question, fst_resp, sec_resp, trd_resp, frt_resp, ref_resp, dif_level, user_id);
            }
        } catch (final JSONException e) {
            Log.e("Erro", "Erro no parsing do JSON", e);
        }
    }

    /**
     * Reads the first row that getQuestion returns for the current level and puts its text columns
     * into the given intent; an empty result shows the no-questions dialog and starts nothing.
     */
    private void viewQuestion(Intent it) {
        Cursor res = myDb.getQuestion(nivel);
        if (res.getCount() == 0) {
            res.close();
            createDialog();
            return;
        }
        res.moveToFirst();

        // Only columns 1 to 5 are passed; column 0 and any later columns do not reach the game
        // screen.
        it.putExtra("br.com.fenleria.quizble.question", res.getString(1));
        it.putExtra("br.com.fenleria.quizble.fst_resp", res.getString(2));
        it.putExtra("br.com.fenleria.quizble.sec_resp", res.getString(3));
        it.putExtra("br.com.fenleria.quizble.trd_resp", res.getString(4));
        it.putExtra("br.com.fenleria.quizble.frt_resp", res.getString(5));
        res.close();
        it.putExtra("br.com.fenleria.quizble.Nivel", nivel);
        startActivity(it);
    }

    @SuppressLint("ApplySharedPref")
    public void changeAudioSettings(View view) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        boolean audioSettings = settings.getBoolean("AudioConfig", true);

        if (audioSettings) {
            editor.putBoolean("AudioConfig", false);
            editor.commit();
            Toast.makeText(this, "Sons desativados", Toast.LENGTH_SHORT).show();
        } else {
            editor.putBoolean("AudioConfig", true);
            editor.commit();
            Toast.makeText(this, "Sons ativados", Toast.LENGTH_SHORT).show();
        }

    }

    public void startJogarActivity(View view) {
        intent = new Intent(this, JogarActivity.class);
        viewQuestion(intent);
    }

    public void startLoginActivity(View view) {
        intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void startPerfilActivity(View view) {
        intent = new Intent(this, PerfilActivity.class);
        startActivity(intent);
    }

    public void startSorteioActivity(View view) {
        intent = new Intent(this, SorteioActivity.class);
        startActivity(intent);
    }

    public void startRegQuestionActivity() {
        intent = new Intent(this, RegQuestionActivity.class);
        startActivity(intent);
    }

    /**
     * Not cancelable, so the user must choose Yes or No; Yes leads to registerQuestion, which
     * still requires a login.
     */
    private void createDialog() {
        AlertDialog.Builder alerta = new AlertDialog.Builder(MenuActivity.this, R.style.AppCompatAlertDialogStyle);
        alerta.setCancelable(false);
        alerta.setTitle("Sem perguntas");
        alerta.setMessage("Nós não encontramos mais perguntas em nossa base de dados. Você pode nos ajudar criando novas perguntas para os outros usuários?");
        alerta.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                registerQuestion();
            }
        });
        alerta.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), "Ok :( Volte novamente mais tarde!", Toast.LENGTH_SHORT).show();
            }
        });
        alerta.show();
    }

    private void registerQuestion() {
        if (isLoggedIn && !user.isEmpty()) {
            startRegQuestionActivity();
        } else {
            Toast.makeText(getApplicationContext(), "É necessário estar logado para registrar perguntas.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows a hint and sets count. A second press within 2000 ms ends the
        // process with System.exit(0). After the delay count returns to 0, so a later press starts
        // over.
        if (count >= 1) {
            System.exit(0);
        } else {
            Toast.makeText(this, "Pressione voltar novamente para sair do jogo.", Toast.LENGTH_SHORT).show();
            count++;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    count = 0;
                }
            }, 2000);

        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Only an internal error triggers a new load request; invalid request, network error, no
        // fill and any other code are ignored without retry.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                loadRewardedVideoAd();
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                break;
            default:
                break;
        }
    }

    /**
     * Posts the copied parametros to the URL passed to execute on a background thread, then
     * handles the reply text on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class SolicitaDados extends AsyncTask<String, Void, String> {

        /**
         * Initialised when the task object is constructed, so later reassignments of the outer
         * field do not change what this task sends.
         */
        private final String parametros = MenuActivity.this.parametros; // os desta chamada

        @Override
        protected String doInBackground(String... params) {
            return ConexaoServer.postDados(params[0], parametros);
        }

        @SuppressLint("ApplySharedPref")
        @Override
        protected void onPostExecute(String s) {
            // The checks run in this order, so a reply containing Erro: is logged even if it also
            // matches a later case. Any reply containing [] is treated as empty, and everything
            // else is parsed as questions.
            if (s.contains("Erro:")) {
                Log.e("Erro", s);
            } else if (s.contains("med_presenca alterada com sucesso.")) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                Calendar c = Calendar.getInstance();
                // Adding 24 hours and keeping only the date stores the next calendar day, which
                // getMedPresenca parses as that day's midnight.
                c.add(Calendar.HOUR, 24);
                Date tomorrow = c.getTime();
                editor.putString("presenca", formatter.format(tomorrow));
                editor.commit();

            } else if (s.contains("Error:") || s.contains("Exception")) {
                Log.e("Erro", "Erro recebendo dados" + s);
            } else if (s.contains("[]")) {
                Log.i("NoData", "Sem dados para preencher campos.");
            } else {
                addData(s);
            }
        }
    }
}
