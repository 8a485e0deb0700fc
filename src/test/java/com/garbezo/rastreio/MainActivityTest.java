/*
 * Robolectric tests that drive MainActivity through its WebView. Setup registers a fake installed
 * WebView package and builds the activity. Each test then reads what the activity wired into the
 * shadow WebView: the loaded URL, the "ColmeiaNativo" JavaScript interface, the download listener
 * and the WebViewClient. Bridge methods are invoked by reflection, as page script would call them.
 * Results are checked through the latest toast, the next started intent, the content resolver and
 * the shadow DownloadManager. Those queues are consumed in order, so the sequence of calls inside
 * a test matters.
 */
package com.garbezo.rastreio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.SombraServiceWorker.class)
public class MainActivityTest {

    /**
     * Opaque near-black colour expected on the navigation bar, the decor background, the WebView
     * and its parent view.
     */
    private static final int FUNDO = 0xFF050505;

    // O Robolectric não tem WebView instalada nem ServiceWorkerController: o hospedeiro dá os dois.
    @Implements(ServiceWorkerController.class)
    public static class SombraServiceWorker {
        /**
         * Each call returns a new controller whose settings are null and whose client setter
         * discards its argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    private MainActivity atividade;
    private WebView wv;

    @Before
    public void inicia() {
        // The WebView package is registered before the activity is built, so it is already in
        // place when creation runs.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // setup() runs the activity through create, start and resume before the WebView is taken
        // from the bridge.
        atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
        wv = atividade.getBridge().getWebView();
    }

    @Test
    public void iniciaCarregandoOServidorComAPonteEAsCores() {
        System.out.println("MainActivity iniciada; a WebView carregou " + shadowOf(wv).getLastLoadedUrl());
        // The page loaded at start is the local server on port 8080.
        assertEquals("http://localhost:8080", shadowOf(wv).getLastLoadedUrl());
        assertNotNull(shadowOf(wv).getJavascriptInterface("ColmeiaNativo"));

        Window win = atividade.getWindow();
        assertEquals(Color.TRANSPARENT, win.getStatusBarColor());
        assertEquals(FUNDO, win.getNavigationBarColor());
        assertEquals(FUNDO, ((ColorDrawable) win.getDecorView().getBackground()).getColor());
        // False means light status-bar icons, matching the transparent bar over the dark
        // background.
        assertFalse(WindowCompat.getInsetsController(win, win.getDecorView()).isAppearanceLightStatusBars());
        assertEquals(FUNDO, shadowOf(wv).getBackgroundColor());
        View pai = (View) wv.getParent();
        assertEquals(FUNDO, ((ColorDrawable) pai.getBackground()).getColor());

        // a base do padding é o maior entre a barra de navegação e o teclado
        WindowInsetsCompat.Builder b = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4));
        // Only system-bar insets of (1,2,3,4) are present here, so the bottom padding is the
        // navigation bar's 4.
        ViewCompat.dispatchApplyWindowInsets(pai, b.build());
        assertEquals(4, pai.getPaddingBottom());
        // Builder b is reused, so this build keeps the system bars and adds a keyboard inset of
        // 30. The bottom becomes max(4,30)=30, while left, top and right still come from the
        // system bars.
        ViewCompat.dispatchApplyWindowInsets(pai,
                b.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 30)).build());
        assertEquals(1, pai.getPaddingLeft());
        assertEquals(2, pai.getPaddingTop());
        assertEquals(3, pai.getPaddingRight());
        assertEquals(30, pai.getPaddingBottom());
    }

    // chama um método da ponte como a página faria por window.ColmeiaNativo
    private void ponte(String metodo, String... args) throws Exception {
        // Every declared method with that name is invoked. If none matches, nothing happens and
        // nothing fails. The arguments must match the method's parameter count and all be strings.
        Object ponte = shadowOf(wv).getJavascriptInterface("ColmeiaNativo");
        for (Method m : ponte.getClass().getDeclaredMethods()) {
            if (m.getName().equals(metodo)) {
                m.setAccessible(true);
                // The cast spreads the varargs array into separate arguments instead of passing it
                // as one argument.
                m.invoke(ponte, (Object[]) args);
            }
        }
    }

    @Test
    public void salvaEmDownloadsColmeiaEAbre() throws Exception {
        // The bytes are CSV text but are saved under a .pdf name with an empty MIME type. The
        // expected intent type application/pdf therefore comes from the extension.
        byte[] dados = "a;b\n1;2".getBytes(StandardCharsets.UTF_8);
        // The name " re/la:tório?.pdf " is trimmed, and '/', ':' and '?' each become '_', giving
        // "re_la_tório_.pdf".
        ponte("salvar", Base64.encodeToString(dados, Base64.NO_WRAP), " re/la:tório?.pdf ", "");
        assertEquals("Arquivo salvo em Downloads/Colmeia: re_la_tório_.pdf", ShadowToast.getTextOfLatestToast());
        Intent abre = shadowOf(atividade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abre.getAction());
        assertEquals("application/pdf", abre.getType());
        assertTrue((abre.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the intent's URI back proves the decoded bytes were written unchanged.
        try (InputStream in = atividade.getContentResolver().openInputStream(abre.getData())) {
            assertArrayEquals(dados, in.readAllBytes());
        }
        try (Cursor c = atividade.getContentResolver().query(abre.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("re_la_tório_.pdf", c.getString(c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)));
            // The file lands in the shared Download/Colmeia folder under the sanitised display
            // name.
            assertEquals("Download/Colmeia", c.getString(c.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)));
        }

        // A single character cannot form a full Base64 group, so this save fails. It shows the
        // failure toast and starts nothing.
        ponte("salvar", "A", "x.pdf", "application/pdf");
        assertEquals("Não foi possível salvar o arquivo.", ShadowToast.getTextOfLatestToast());
        // The earlier intent was already consumed, so null here means this call queued no new one.
        assertNull(shadowOf(atividade).getNextStartedActivity());
    }

    @Test
    public void fileProviderServeAsPastasDoAndroid9() {
        // getUriForFile throws IllegalArgumentException for paths outside the provider's
        // configured roots. Non-null results show that both the app's external Downloads folder
        // and its cache folder are mapped.
        String autoridade = atividade.getPackageName() + ".fileprovider";
        File baixados = new File(atividade.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
        assertNotNull(FileProvider.getUriForFile(atividade, autoridade, baixados));
        assertNotNull(FileProvider.getUriForFile(atividade, autoridade, new File(atividade.getCacheDir(), "b.pdf")));
    }

    @Test
    public void mensagemDaPaginaViraToast() throws Exception {
        // The page's message is shown verbatim as a toast.
        ponte("erro", "Não foi possível baixar o arquivo.");
        assertEquals("Não foi possível baixar o arquivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void abreForaComoNavegador() throws Exception {
        // A plain https link becomes a VIEW intent restricted to browsable handlers.
        ponte("abrirFora", "https://exemplo.com/x");
        Intent i = shadowOf(atividade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://exemplo.com/x", i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));

        ponte("abrirFora", "intent://mapa#Intent;scheme=geo;component=com.outro/.Alvo;launchFlags=0x1;SEL;package=com.outro;end");
        i = shadowOf(atividade).getNextStartedActivity();
        assertEquals("geo://mapa", i.getDataString());
        assertNull(i.getComponent());
        assertNull(i.getSelector());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());

        // An extra with no value makes the URI unparseable, so no activity starts and the
        // link-failure toast appears.
        ponte("abrirFora", "intent:#Intent;S.sem_valor;end");
        assertNull(shadowOf(atividade).getNextStartedActivity());
        assertEquals("Não foi possível abrir o link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadHttpVaiParaODownloadManager() {
        String url = "https://exemplo.com/rel/relatorio.pdf";
        // The cookie stored for the URL is expected to be copied into the download request's
        // Cookie header.
        CookieManager.getInstance().setCookie(url, "sessao=1");
        DownloadListener ouvinte = shadowOf(wv).getDownloadListener();
        // The blob: URL is not handed to DownloadManager, which is why exactly one request is
        // counted afterwards.
        ouvinte.onDownloadStart("blob:https://exemplo.com/1", "UA", null, "text/csv", 3);
        ouvinte.onDownloadStart(url, "UA", null, "application/pdf", 3);

        ShadowDownloadManager dm = shadowOf((DownloadManager) atividade.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertTrue(req.getRequestHeaders().contains(Pair.create("Cookie", "sessao=1")));
        assertTrue(req.getRequestHeaders().contains(Pair.create("User-Agent", "UA")));
        // The title and the file name come from the URL's last path segment.
        assertEquals("relatorio.pdf", req.getTitle());
        assertEquals("application/pdf", req.getMimeType());
        assertTrue(req.getDestination().getPath().endsWith("/Download/Colmeia/relatorio.pdf"));
        assertEquals("Baixando relatorio.pdf…", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Connection failure shared by both error cases in the offline test.
     */
    private static final WebResourceError FALHA = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        @Override public CharSequence getDescription() { return "sem rede"; }
    };

    /**
     * Only isForMainFrame varies, so the error handling can be tested for subresources and for the
     * main page with the same URL.
     */
    private static WebResourceRequest pedido(boolean principal) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("http://localhost:8080/x"); }
            @Override public boolean isForMainFrame() { return principal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void shimEmTodaPaginaEPaginaPropriaSemConexao() {
        WebViewClient cliente = shadowOf(wv).getWebViewClient();
        // Finishing a page injects a script that references window.ColmeiaNativo.
        cliente.onPageFinished(wv, "http://localhost:8080/");
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("window.ColmeiaNativo"));

        // Idling the main looper runs any posted work, so the null below means a subresource
        // failure really loads no error page.
        cliente.onReceivedError(wv, pedido(false), FALHA);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wv).getLastLoadDataWithBaseURL());

        // A main-frame failure replaces the page with local offline HTML whose retry goes back to
        // the server URL.
        cliente.onReceivedError(wv, pedido(true), FALHA);
        shadowOf(Looper.getMainLooper()).idle();
        String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Sem conexão"));
        assertTrue(html.contains("location.replace('http://localhost:8080')"));
    }
}
