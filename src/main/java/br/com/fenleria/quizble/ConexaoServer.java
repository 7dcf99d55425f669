package br.com.fenleria.quizble;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// Envia os parâmetros por POST e devolve o texto da resposta (ou o texto da exceção).
// Cada valor nos parâmetros já vem codificado por codifica().
// A propriedade "quizble.server" (ex.: http://localhost:8080) troca o esquema e o host das URLs.
class ConexaoServer {

    static String postDados(String url, String parametros) {
        HttpURLConnection conexao = null;
        try {
            String servidor = System.getProperty("quizble.server", "");
            if (!servidor.isEmpty()) {
                url = url.replaceFirst("^[a-z]+://[^/]+", servidor);
            }
            conexao = (HttpURLConnection) new URL(url).openConnection();
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream saida = conexao.getOutputStream()) {
                saida.write(parametros.getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder resposta = new StringBuilder();
            try (BufferedReader entrada = new BufferedReader(
                    new InputStreamReader(conexao.getInputStream(), StandardCharsets.UTF_8))) {
                String linha;
                while ((linha = entrada.readLine()) != null) {
                    resposta.append(linha);
                }
            }
            return resposta.toString();
        } catch (Exception e) {
            return e.toString();
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    // Codifica um valor para o corpo do formulário (application/x-www-form-urlencoded)
    static String codifica(String valor) {
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
