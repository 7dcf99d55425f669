/*
 * Shows one multiple-choice question received through Intent extras, where each of the four
 * answers is a "text|flag" string and the part after the bar, parsed as a Boolean, marks the
 * correct one. Three hearts gate play; each heart is stored in the "Configs" preferences as a
 * vidaN flag plus a tempoN return time. onCreate restores hearts whose time has passed, then draws
 * the question and wires the buttons. A correct tap opens SucessoActivity; a wrong tap first
 * spends a heart and then opens ErroActivity, and both pass the correct answer's label. With no
 * hearts left, a dialog offers a rewarded video that refills hearts 1 and 2 and blocks another
 * reward for three hours.
 */
package br.com.fenleria.quizble;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class JogarActivity extends AppCompatActivity implements RewardedVideoAdListener {
	/**
	 * Correctness flags of answers A to D, filled by viewQuestion from the text after each '|'.
	 */
	private boolean pri, seg, ter, qua;
	private Button btnPriResp, btnSegResp, btnTerResp, btnQuaResp;
	private TextView txtPergunta;
	private String pergunta, priResp, segResp, terResp, quaResp, certa;
	/**
	 * Heart icons in order; index i matches the preference keys "vida" + i and "tempo" + i used
	 * below.
	 */
	private final ImageView[] imgCoracao = new ImageView[3];
	int nivel;
	private static final String PREFS_NAME = "Configs";
	DatabaseHelper myDb;
	private RewardedVideoAd mRewardedVideoAd;
	private boolean adShowed = false;
	/**
	 * Back presses in the current two-second window; onBackPressed sets it back to zero through a
	 * delayed Handler.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jogar);

		// Loading starts here so the video may be ready by the time vidasExtras needs it; this
		// activity receives the load and reward callbacks.
		mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
		mRewardedVideoAd.setRewardedVideoAdListener(this);
		if (!mRewardedVideoAd.isLoaded()) {
			loadRewardedVideoAd();
		}

		btnPriResp = findViewById(R.id.btn_PriResp);
		btnSegResp = findViewById(R.id.btn_SegResp);
		btnTerResp = findViewById(R.id.btn_TerResp);
		btnQuaResp = findViewById(R.id.btn_QuaResp);
		txtPergunta = findViewById(R.id.txt_Pergunta);

		myDb = new DatabaseHelper(this);

		Intent intent = getIntent();
		// Level falls back to 1 when the extra is absent.
		nivel = intent.getIntExtra("br.com.fenleria.quizble.Nivel", 1);
		pergunta = intent.getStringExtra("br.com.fenleria.quizble.question");
		priResp = intent.getStringExtra("br.com.fenleria.quizble.fst_resp");
		segResp = intent.getStringExtra("br.com.fenleria.quizble.sec_resp");
		terResp = intent.getStringExtra("br.com.fenleria.quizble.trd_resp");
		quaResp = intent.getStringExtra("br.com.fenleria.quizble.frt_resp");

		imgCoracao[0] = findViewById(R.id.img_Coracao);
		imgCoracao[1] = findViewById(R.id.img_Coracao2);
		imgCoracao[2] = findViewById(R.id.img_Coracao3);

		// Order matters: the heart views must be bound before recuperaVidas changes their
		// visibility, and recuperaVidas may open the extra-life dialog or leave the screen before
		// the question is shown.
		recuperaVidas();
		viewQuestion();
		setButtonsOn();
	}

	private void loadRewardedVideoAd() {
		mRewardedVideoAd.loadAd("YOUR_AD_UNIT_ID", new AdRequest.Builder().build());
	}

	/**
	 * Each handler reads its flag at click time, so viewQuestion must already have filled pri to
	 * qua.
	 */
	private void setButtonsOn() {
		btnPriResp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pri) {
					respostaCorreta();
				} else {
					respostaErrada();
				}
			}
		});

		btnSegResp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (seg) {
					respostaCorreta();
				} else {
					respostaErrada();
				}
			}
		});

		btnTerResp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ter) {
					respostaCorreta();
				} else {
					respostaErrada();
				}
			}
		});

		btnQuaResp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qua) {
					respostaCorreta();
				} else {
					respostaErrada();
				}
			}
		});
	}

	/**
	 * Checks the flags from A to D, so the first true one wins. For example, "Paris|true" in the B
	 * slot gives "B)Paris", with no space after the parenthesis, unlike the button text.
	 */
	private void respostaCorreta() {
		if (pri) {
			certa = "A)" + priResp.substring(0, priResp.indexOf('|'));
		} else if (seg) {
			certa = "B)" + segResp.substring(0, segResp.indexOf('|'));
		} else if (ter) {
			certa = "C)" + terResp.substring(0, terResp.indexOf('|'));
		} else if (qua) {
			certa = "D)" + quaResp.substring(0, quaResp.indexOf('|'));
		}
		Intent sucessoIntent = new Intent(this, SucessoActivity.class);
		sucessoIntent.putExtra("br.com.fenleria.quizble.correct", certa);
		startActivity(sucessoIntent);
		finish();
	}

	/**
	 * The heart is spent and committed before the correct answer is sent to ErroActivity, chosen
	 * the same way as in respostaCorreta.
	 */
	private void respostaErrada() {
		perdeVida();
		if (pri) {
			certa = "A)" + priResp.substring(0, priResp.indexOf('|'));
		} else if (seg) {
			certa = "B)" + segResp.substring(0, segResp.indexOf('|'));

		} else if (ter) {
			certa = "C)" + terResp.substring(0, terResp.indexOf('|'));
		} else if (qua) {
			certa = "D)" + quaResp.substring(0, quaResp.indexOf('|'));
		}
		Intent erroIntent = new Intent(this, ErroActivity.class);
		erroIntent.putExtra("br.com.fenleria.quizble.correct", certa);
		startActivity(erroIntent);
		finish();
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so any other suffix marks
	 * the answer wrong. An answer with no '|' makes the substring(0, -1) calls below throw.
	 */
	@SuppressLint("SetTextI18n")
	private void viewQuestion() {
		// Each answer arrives as "text|isCorrect"
		pri = Boolean.valueOf(priResp.substring(priResp.indexOf('|') + 1));
		seg = Boolean.valueOf(segResp.substring(segResp.indexOf('|') + 1));
		ter = Boolean.valueOf(terResp.substring(terResp.indexOf('|') + 1));
		qua = Boolean.valueOf(quaResp.substring(quaResp.indexOf('|') + 1));
		txtPergunta.setText(pergunta);
		btnPriResp.setText("A) " + priResp.substring(0, priResp.indexOf('|')));
		btnSegResp.setText("B) " + segResp.substring(0, segResp.indexOf('|')));
		btnTerResp.setText("C) " + terResp.substring(0, terResp.indexOf('|')));
		btnQuaResp.setText("D) " + quaResp.substring(0, quaResp.indexOf('|')));
	}

	/**
	 * The dialog can't be cancelled, so the player must choose. "Não" closes the screen, and so
	 * does "Sim" when the video isn't loaded. With a loaded video the flow continues in onRewarded
	 * and onRewardedVideoAdClosed.
	 */
	private void vidasExtras() {
		AlertDialog.Builder alert = new AlertDialog.Builder(JogarActivity.this, R.style.AppCompatAlertDialogStyle);
		alert.setCancelable(false);
		alert.setTitle("Vida extra");
		alert.setMessage("Deseja assistir a um vídeo recompensa para ganhar vidas extras ?");
		alert.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mRewardedVideoAd.isLoaded()) {
					mRewardedVideoAd.show();
				} else {
					Toast.makeText(getApplicationContext(), "Vídeo não carregado ainda, aguarde alguns segundos e tente novamente.", Toast.LENGTH_SHORT).show();
					JogarActivity.super.finish();
				}
			}
		});
		alert.setNegativeButton("Não", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(getApplicationContext(), "Sem vida suficiente. Volte mais tarde.", Toast.LENGTH_SHORT).show();
				JogarActivity.super.finish();
			}
		});
		alert.show();
	}

	@SuppressLint("ApplySharedPref")
	private void recuperaVidas() {
		// Missing keys read as a live heart with a start time in 2000, so a first run begins with
		// three hearts.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean[] vida = {
				sp.getBoolean("vida0", true),
				sp.getBoolean("vida1", true),
				sp.getBoolean("vida2", true)};
		String[] tempo = {
				sp.getString("tempo0", "01-01-2000 00:00:00"),
				sp.getString("tempo1", "01-01-2000 00:00:00"),
				sp.getString("tempo2", "01-01-2000 00:00:00")};
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date dataAtual = Calendar.getInstance().getTime();
		Date[] dataAntiga = new Date[3];
		for (int i = 0; i < 3; i++) {
			// A spent heart's tempo holds the moment it comes back. For example, a heart lost at
			// 14:00 with a 10-minute delay stores 14:10:00; opening the screen at 14:11 sets its
			// vida back to true and commits it.
			if (!vida[i]) {
				try {
					dataAntiga[i] = df.parse(tempo[i]);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (dataAtual.after(dataAntiga[i])) {
					tempo[i] = df.format(dataAtual);
					SharedPreferences.Editor prefs = sp.edit();
					prefs.putBoolean("vida" + i, true);
					prefs.commit();
					vida[i] = true;
				}
			}
			// Only live hearts are made visible; spent ones keep the visibility set by the layout.
			if (vida[i]) imgCoracao[i].setVisibility(View.VISIBLE);
		}
		// With all three spent, tempoRecompensa decides the outcome: if that time has passed the
		// video is offered, otherwise the superclass back handling leaves at once, skipping the
		// double-press check.
		if (!vida[0] && !vida[1] && !vida[2]) {
			String dataAntigaRecompensa = sp.getString("tempoRecompensa", "01-01-2000 00:00:00");
			// If parsing fails, this fallback is created after dataAtual, so dataAtual.after is
			// false and the player is sent back.
			Date dataAntigaR = new Date();
			try {
				dataAntigaR = df.parse(dataAntigaRecompensa);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (dataAtual.after(dataAntigaR)) {
				vidasExtras();
			} else {
				Toast.makeText(this, "Você já ganhou vidas extras antes e não é possível ganhar mais durante 3 horas.", Toast.LENGTH_LONG).show();
				super.onBackPressed();
			}
		}
	}

	@SuppressLint("ApplySharedPref")
	private void perdeVida() {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean[] vida = {
				sp.getBoolean("vida0", true),
				sp.getBoolean("vida1", true),
				sp.getBoolean("vida2", true)};
		SharedPreferences.Editor prefs = sp.edit();
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		final Calendar c = Calendar.getInstance();
		Date date;
		if (vida[0] && vida[1] && vida[2]) {
			c.add(Calendar.MINUTE, 10);
			date = c.getTime();
			vida[0] = false;
			prefs.putBoolean("vida0", false);
			prefs.putString("tempo0", df.format(date));
			prefs.commit();
		} else if (vida[1] && vida[2]) {
			c.add(Calendar.MINUTE, 20);
			date = c.getTime();
			vida[1] = false;
			prefs.putBoolean("vida1", false);
			prefs.putString("tempo1", df.format(date));
			prefs.commit();
		} else if (vida[2]) {
			c.add(Calendar.MINUTE, 25);
			date = c.getTime();
			vida[2] = false;
			prefs.putBoolean("vida2", false);
			prefs.putString("tempo2", df.format(date));
			prefs.commit();
		} else if (vida[0]) {
			c.add(Calendar.MINUTE, 10);
			date = c.getTime();
			vida[0] = false;
			prefs.putBoolean("vida0", false);
			prefs.putString("tempo0", df.format(date));
			prefs.commit();
		} else if (vida[1]) {
			c.add(Calendar.MINUTE, 20);
			date = c.getTime();
			vida[1] = false;
			prefs.putBoolean("vida1", false);
			prefs.putString("tempo1", df.format(date));
			prefs.commit();
		}
	}

	public void backMenu(View view) {
		Intent menuIntent = new Intent(this, MenuActivity.class);
		startActivity(menuIntent);
		finish();
	}

	/**
	 * The first press only warns and opens a two-second window. A second press inside it opens
	 * MenuActivity, and finishAffinity then closes this task's activities below it.
	 */
	@Override
	public void onBackPressed() {
		if (count >= 1) {
			Intent menuIntent = new Intent(this, MenuActivity.class);
			startActivity(menuIntent);
			finish();
			finishAffinity();
		} else {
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

	/**
	 * Uses the superclass back handling so the screen closes without the double-press prompt.
	 */
	@Override
	public void onRewardedVideoAdClosed() {
		super.onBackPressed();
	}

	@SuppressLint("ApplySharedPref")
	@Override
	public void onRewarded(RewardItem reward) {
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR, 3);
		Date date = c.getTime();
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor prefs = sp.edit();
		prefs.putBoolean("vida1", true);
		prefs.putBoolean("vida2", true);
		prefs.putString("tempoRecompensa", df.format(date));
		prefs.commit();
		Toast.makeText(this, "Vidas recebidas com sucesso.", Toast.LENGTH_SHORT).show();
		adShowed = true;
		recreate();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
			Toast.makeText(this, "Ocorreu um erro tentando carregar vídeo recompensa, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
			loadRewardedVideoAd();
		}
		if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
			Toast.makeText(this, "Não foi possível carregar o vídeo recompensa, conecte-se a internet e tente novamente.", Toast.LENGTH_SHORT).show();
		}
		if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
			Toast.makeText(this, "Não foi possível carregar o vídeo recompensa, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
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
}
