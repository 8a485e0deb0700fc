/*
 * Hosts a Capacitor web app in a dark, edge-to-edge WebView and connects its downloads and outside
 * links to Android. onCreate styles the system bars and pads the WebView container by the insets.
 * It exposes Ponte as window.ColmeiaNativo, sends http(s) downloads to DownloadManager and
 * installs a WebViewClient that injects SHIM after every page load. SHIM catches blob:/data:
 * download clicks, reads them as base64 and calls Ponte.salvar, which stores the file in
 * Downloads/Colmeia and opens it. window.open calls to other hosts or schemes go to abrirFora. A
 * failed main-frame load shows a local retry page that points at the configured server URL.
 */
package com.garbezo.rastreio;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Extends BridgeActivity, so the bridge and its WebView exist once super.onCreate returns, and
 * everything here builds on them.
 */
public class MainActivity extends BridgeActivity {

    // Cor do fundo/das barras (#050505)
    private static final int FUNDO = 0xFF050505;

    // Ponte JS -> Android: o que a página chamar em window.ColmeiaNativo vai parar aqui.
    private class Ponte {

        // base64 vindo de fetch(blob).readAsDataURL(): salva em Downloads/Colmeia e abre.
        @JavascriptInterface
        public void salvar(String base64, String nome, String mime) {
            // Runs on the JavaScript bridge thread, so UI work is posted elsewhere; any failure
            // (bad base64, insert or write error) falls into the single catch and only shows a
            // toast.
            try {
                // SHIM cuts the data URL at its first comma, so only the base64 payload arrives
                // here, without the "data:...;base64," prefix.
                byte[] dados = Base64.decode(base64, Base64.DEFAULT);
                String arq = nomeSeguro(nome);
                // The type comes from the sanitized name, so an octet-stream blob named "a.pdf" is
                // stored and opened as application/pdf.
                String tipo = mimeDe(arq, mime);
                Uri uri;
                // On Android 10 and newer the file goes through MediaStore into the shared
                // Downloads collection, and RELATIVE_PATH puts it in the Colmeia subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver cr = getContentResolver();
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Downloads.DISPLAY_NAME, arq);
                    v.put(MediaStore.Downloads.MIME_TYPE, tipo);
                    v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Colmeia");
                    uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    // insert returns null when the row is refused; throwing sends control to the
                    // outer catch and its failure toast.
                    if (uri == null) throw new IllegalStateException("sem uri");
                    // try-with-resources closes the stream before the viewer intent below reads
                    // the content.
                    try (OutputStream os = cr.openOutputStream(uri)) { os.write(dados); }
                } else {
                    // Android 9 ou menor: grava na pasta de Downloads do próprio app (ou no cache,
                    // se ela não existir) e compartilha pelo FileProvider.
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // getExternalFilesDir returns null when shared storage is unavailable, so
                    // internal cache is used instead.
                    if (dir == null) {
                        dir = getCacheDir();
                    }
                    // The mkdirs result is ignored; if the folder still does not exist,
                    // FileOutputStream throws and the outer catch reports it.
                    dir.mkdirs();
                    File f = new File(dir, arq);
                    try (FileOutputStream os = new FileOutputStream(f)) { os.write(dados); }
                    // The authority must match a FileProvider declared for this package whose
                    // paths cover the chosen dir, or getUriForFile throws and the catch below
                    // runs.
                    uri = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", f);
                }
                // The success toast comes before the viewer attempt, so the user learns the
                // location even when no app opens the type.
                aviso("Arquivo salvo em Downloads/Colmeia: " + arq);
                runOnUiThread(() -> {
                    try {
                        Intent a = new Intent(Intent.ACTION_VIEW);
                        a.setDataAndType(uri, tipo);
                        // The read grant lets the receiving app open this content URI.
                        a.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(a); // abre no app certo (Excel etc.)
                    } catch (ActivityNotFoundException ignore) {
                        // sem app que abra esse tipo — o Toast acima já avisou que o arquivo foi salvo
                    }
                });
            } catch (Exception e) {
                // The cause is neither logged nor returned to the page.
                aviso("Não foi possível salvar o arquivo.");
            }
        }

        /**
         * SHIM calls this when fetch or FileReader fails, so page-side errors appear as a native
         * toast.
         */
        @JavascriptInterface
        public void erro(String msg) { aviso(msg); }

        /**
         * Delegates to the outer abrirFora, which does its own UI-thread hop and intent
         * rebuilding.
         */
        @JavascriptInterface
        public void abrirFora(String url) { MainActivity.this.abrirFora(url); }
    }

    // Script injetado em toda página: desvia downloads de blob:/data: para a ponte nativa
    // e abre fora do app os window.open de outros hosts/esquemas.
    private static final String SHIM = "(function(){\n  if (window.__colmeiaNativo) return; window.__colmeiaNativo = 1;\n  var N = window.ColmeiaNativo; if (!N) return;\n  function nomeDe(a){ var n = a.getAttribute('download'); return n && n.trim() ? n.trim() : 'arquivo'; }\n  function salvar(href, nome){\n    fetch(href).then(function(r){ return r.blob(); }).then(function(b){\n      return new Promise(function(ok, er){ var fr = new FileReader(); fr.onload = function(){ ok([fr.result, b.type]); }; fr.onerror = er; fr.readAsDataURL(b); });\n    }).then(function(x){ var s = String(x[0]); N.salvar(s.substring(s.indexOf(',') + 1), nome, x[1] || ''); })\n      .catch(function(){ N.erro('Não foi possível baixar o arquivo.'); });\n  }\n  function trata(a){\n    var h = (a && a.href) || '';\n    if (a && a.hasAttribute && a.hasAttribute('download') && /^(blob:|data:)/i.test(h)) { salvar(h, nomeDe(a)); return true; }\n    return false;\n  }\n  var oc = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function(){ if (trata(this)) return; return oc.apply(this, arguments); };\n  var od = EventTarget.prototype.dispatchEvent;\n  EventTarget.prototype.dispatchEvent = function(ev){\n    if (ev && ev.type === 'click' && this instanceof HTMLAnchorElement && trata(this)) return false;\n    return od.apply(this, arguments);\n  };\n  document.addEventListener('click', function(e){\n    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;\n    if (a && trata(a)) { e.preventDefault(); e.stopPropagation(); }\n  }, true);\n  var ow = window.open;\n  window.open = function(u){\n    try {\n      var x = new URL(u, location.href);\n      var web = /^https?:$/.test(x.protocol);\n      if ((web && x.host !== location.host) || (!web && !/^(blob|data|about|javascript):$/.test(x.protocol))) { N.abrirFora(x.href); return null; }\n    } catch (e) {}\n    return ow.apply(window, arguments);\n  };\n})();\n";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first: getBridge() below relies on the bridge that super.onCreate builds.
        super.onCreate(savedInstanceState);

        WebView wv = getBridge().getWebView();
        // Captured once for the retry page; mostrarSemInternet turns null into an empty target.
        final String inicio = getBridge().getConfig().getServerUrl(); // URL do servidor (p/ "Tentar novamente")

        // --- Barras do sistema: conteúdo por trás delas, ícones de bateria/hora/Wi-Fi visíveis.
        Window win = getWindow();
        // Content draws behind the status and navigation bars; the insets listener below adds
        // padding so the page is not hidden under them.
        WindowCompat.setDecorFitsSystemWindows(win, false);
        win.setStatusBarColor(Color.TRANSPARENT);
        win.setNavigationBarColor(FUNDO);
        win.getDecorView().setBackgroundColor(FUNDO); // o fundo por trás da WebView também fica escuro
        WindowInsetsControllerCompat cfg = WindowCompat.getInsetsController(win, win.getDecorView());
        // false selects the dark-background look, which gives light icons.
        cfg.setAppearanceLightStatusBars(false); // ícones BRANCOS (fundo escuro) – bateria/hora/Wi-Fi
        cfg.setAppearanceLightNavigationBars(false);
        // WebView e container com a mesma cor de fundo, para não aparecer outra cor na troca de página.
        wv.setBackgroundColor(FUNDO);
        // The cast requires the WebView to already have a View parent at this point.
        View wvParent = (View) wv.getParent();   // o container pai da WebView
        wvParent.setBackgroundColor(FUNDO);
        // Padding do container = barras do sistema/recorte da tela; na base, o maior entre
        // a barra de navegação e o teclado (IME), para o conteúdo não ficar por trás deles.
        ViewCompat.setOnApplyWindowInsetsListener(wvParent, (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Example: navigation bar 48px and keyboard 800px give bottom padding 800; with the
            // keyboard hidden, ime.bottom is 0 and the padding is 48.
            v.setPadding(s.left, s.top, s.right,
                    Math.max(s.bottom, ime.bottom));
            // CONSUMED stops the insets here, so the WebView does not apply them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for an insets pass now, because the view may have received its first insets before
        // the listener was attached.
        ViewCompat.requestApplyInsets(wvParent);

        // expõe a ponte nativa à página como window.ColmeiaNativo
        wv.addJavascriptInterface(new Ponte(), "ColmeiaNativo");

        // --- downloads http(s) pedidos pela própria WebView
        wv.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // startsWith("http") lets both http and https through; blob:/data: URLs are left to
            // SHIM.
            if (url == null || !url.startsWith("http")) return;   // só http(s) vai pro DownloadManager; o resto fica no shim
            String arquivo = URLUtil.guessFileName(url, contentDisposition, mimeType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {   // Android 10+
                try {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    // WebView cookies are copied onto the request so downloads that need the page
                    // session can succeed.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) req.addRequestHeader("Cookie", cookie);
                    req.addRequestHeader("User-Agent", userAgent);
                    req.setMimeType(mimeType);
                    req.setTitle(arquivo);
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Same Downloads/Colmeia folder that Ponte.salvar uses.
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Colmeia/" + arquivo);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                    aviso("Baixando " + arquivo + "…");
                    // Returning skips the external-app fallback below.
                    return;
                } catch (Exception e) { /* cai no abrirFora abaixo */ }
            }
            // Android 9 ou menor (ou falha no DownloadManager): abre a URL num app externo.
            abrirFora(url);
        });

        // --- instala o shim em toda página e, em erro de rede na tela principal,
        // mostra uma página própria com o botão "Tentar novamente".
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every page load; SHIM's __colmeiaNativo flag stops a second install in
                // the same document, and SHIM exits if the bridge object is missing.
                view.evaluateJavascript(SHIM, null);  // instala a ponte em toda página
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures replace the page; a failing image or script leaves the
                // current page in place.
                if (request != null && request.isForMainFrame()) {
                    mostrarSemInternet(view, inicio);
                }
            }
        });
    }

    // Tela quando a página principal não carrega (sem internet, servidor fora etc.), com
    // ícone de abelha e um botão que volta à URL de origem.
    private void mostrarSemInternet(WebView view, String urlOrigem) {
        String alvo = (urlOrigem == null) ? "" : urlOrigem.replace("\\", "").replace("'", "");
        String html =
            "<!DOCTYPE html><html lang='pt-BR'><head><meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<style>"
            + "html,body{margin:0;height:100%;background:#050505;color:#fff;"
            + "font-family:system-ui,Roboto,sans-serif}"
            + "main{min-height:100%;display:flex;flex-direction:column;align-items:center;"
            + "justify-content:center;text-align:center;padding:28px;box-sizing:border-box}"
            + ".h{width:84px;height:84px;border-radius:22px;background:linear-gradient(135deg,#f59e0b,#d97706);"
            + "display:flex;align-items:center;justify-content:center;font-size:40px;margin-bottom:18px}"
            + "h1{font-size:20px;margin:0 0 8px}"
            + "p{color:#cbd5e1;margin:0 0 22px;line-height:1.5}"
            + "button{background:linear-gradient(135deg,#f59e0b,#d97706);color:#111;border:0;"
            + "border-radius:14px;padding:14px 26px;font-weight:800;font-size:15px}"
            + "</style></head><body><main>"
            + "<div class='h'>🐝</div><h1>Sem conexão</h1>"
            + "<p>Não foi possível abrir a Colmeia.<br>Confira sua internet e tente de novo.</p>"
            + "<button onclick=\"location.replace('" + alvo + "')\">Tentar novamente</button>"
            + "</main></body></html>";
        // carrega com baseUrl null, na thread da view
        view.post(() -> view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null));
    }

    // notifica o usuário (pode vir da thread da ponte JS)
    private void aviso(String msg) {
        // The Toast is built on the UI thread because callers include bridge methods on a
        // background thread.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    // Abre o destino num app externo em vez de ficar na WebView.
    // O Intent é montado como o de um navegador (BROWSABLE, sem componente, sem seletor e
    // sem concessão de acesso a URIs), e a escolha do app fica com o sistema/usuário.
    private void abrirFora(String url) {
        runOnUiThread(() -> {
            try {
                Intent i;
                // intent: URIs are parsed with URI_INTENT_SCHEME, so they can carry their own
                // action and extras; every other scheme becomes a plain ACTION_VIEW.
                if (url.startsWith("intent:")) {
                    i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector leaves the choice of target to intent-filter
                // resolution, as the comment above describes.
                i.setComponent(null);
                i.setSelector(null);
                // Masks out every URI grant flag, including any set by a parsed intent: URI.
                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                // Reached on a URISyntaxException from parseUri, on ActivityNotFoundException when
                // nothing handles the link, or on a null url.
                Toast.makeText(this, "Não foi possível abrir o link.", Toast.LENGTH_LONG).show();
            }
        });
    }

    // --- auxiliares para o salvamento ---
    private static String nomeSeguro(String nome) {
        // Path separators, reserved characters and control characters become underscores; for
        // example "rel/jan:a.xlsx" becomes "rel_jan_a.xlsx".
        String n = (nome == null) ? "" : nome.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // A null, empty or whitespace-only name becomes "arquivo", the same default SHIM uses.
        if (n.isEmpty()) n = "arquivo";
        // Keeping the last 120 characters preserves the extension; a 150-character name loses its
        // first 30.
        if (n.length() > 120) n = n.substring(n.length() - 120); // mantém a extensão no fim
        return n;
    }

    private static String mimeDe(String nome, String mime) {
        // A specific type from the blob wins; an empty or generic octet-stream type falls through
        // to the extension checks.
        if (mime != null && !mime.isEmpty() && !mime.equals("application/octet-stream")) return mime;
        // Lowercasing lets ".PDF" or ".Xlsx" match too.
        String n = nome.toLowerCase();
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        // Unknown extensions keep the generic type, and then the viewer intent may find no app,
        // which salvar ignores.
        return "application/octet-stream";
    }
}
