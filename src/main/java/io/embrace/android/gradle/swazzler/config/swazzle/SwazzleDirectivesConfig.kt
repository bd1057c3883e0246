/*
 * Defines a fixed set of swazzle directives and wraps them all in swazzleDirectives. Each
 * directive is a map that names an Android or library type under an "interface" or "class" key and
 * lists the methods whose bodies get replaced. directiveSwitches reads those same keys back with
 * getValue, so each directive must keep the key it uses now; renaming one makes getValue throw
 * NoSuchElementException when the switches are built. Callers pass the switch values by position:
 * on-click, long-click, webview, okHttp, volley, then Firebase messaging.
 */
package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * The signature is a JVM descriptor for one View argument and a void (V) return. In a raw string
 * ${"$"} yields a literal dollar sign, so the body runs the hook and then $.METHOD(view).
 */
private val VIEW_ONCLICKLISTENER_DIRECTIVE = mapOf(
    "interface" to "android.view.View\$OnClickListener",
    "methods" to listOf(
        mapOf(
            "name" to "onClick",
            "signature" to "(Landroid/view/View;)V",
            "body" to """public void onClick(android.view.View view) {io.embrace.android.embracesdk.ViewSwazzledHooks.OnClickListener._preOnClick(this, view);${"$"}.METHOD(view);}"""
        )
    )
)

/**
 * The Z in the descriptor marks a boolean return, which is why this body returns $.METHOD(view)
 * while the click body returns nothing.
 */
private val VIEW_ONLONGCLICKLISTENER_DIRECTIVE = mapOf(
    "interface" to "android.view.View\$OnLongClickListener",
    "methods" to listOf(
        mapOf(
            "name" to "onLongClick",
            "signature" to "(Landroid/view/View;)Z",
            "body" to """public boolean onLongClick(android.view.View view) {io.embrace.android.embracesdk.ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view);return ${"$"}.METHOD(view);}"""
        )
    )
)

/**
 * This directive is keyed by "class", not "interface", so directiveSwitches looks it up under
 * "class".
 */
private val WEBVIEW_CLIENT_DIRECTIVE = mapOf(
    "class" to "android.webkit.WebViewClient",
    "methods" to listOf(
        mapOf(
            "name" to "onPageStarted",
            "signature" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
            "body" to """public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {io.embrace.android.embracesdk.WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon);return ${"$"}.METHOD(view, url, favicon);}"""
        )
    )
)

/**
 * The target method is private, and the body keeps that modifier, passing the same request and
 * error to the hook first.
 */
private val VOLLEY_NETWORK_DISPATCHER_DIRECTIVE = mapOf(
    "class" to "com.android.volley.NetworkDispatcher",
    "methods" to listOf(
        mapOf(
            "name" to "parseAndDeliverNetworkError",
            "signature" to "(Lcom/android/volley/Request;Lcom/android/volley/VolleyError;)V",
            "body" to """private void parseAndDeliverNetworkError(com.android.volley.Request request, com.android.volley.VolleyError error) {io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley.NetworkDispatcher._preParseAndDeliverNetworkError(request, error);return ${"$"}.METHOD(request, error);}"""
        )
    )
)

/**
 * This is the only directive with an "init" entry; its "post-body" block passes the builder (this)
 * to a constructor hook, separate from the build() body.
 */
private val OKHTTP_BUILDER_DIRECTIVE =
    mapOf(
        "class" to "okhttp3.OkHttpClient\$Builder",
        "init" to mapOf(
            "post-body" to "{io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._constructorOnPostBody(this);}"
        ),
        "methods" to listOf(
            mapOf(
                "name" to "build",
                "signature" to "()Lokhttp3/OkHttpClient;",
                "body" to """public okhttp3.OkHttpClient build() {io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._preBuild(this);return ${"$"}.METHOD();}"""
            )
        )
    )

/**
 * This body is a concatenated ordinary string, so \$ escapes the dollar sign here in place of
 * ${"$"}; both give the same literal $.METHOD.
 */
private val FCM_CLIENT_DIRECTIVE = mapOf(
    "class" to "com.google.firebase.messaging.FirebaseMessagingService",
    "methods" to listOf(
        mapOf(
            "name" to "onMessageReceived",
            "signature" to "(Lcom/google/firebase/messaging/RemoteMessage;)V",
            "body" to "public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {" +
                "io.embrace.android.embracesdk.fcm.swazzle.callback.com.android.fcm.FirebaseSwazzledHooks._onMessageReceived(remoteMessage);" +
                "return \$.METHOD(remoteMessage);}"
        )
    )
)

/**
 * Every directive defined above, exposed through swazzleDirectives.
 */
internal val swazzleDirectives =
    setOf(
        SwazzleDirective(VIEW_ONCLICKLISTENER_DIRECTIVE),
        SwazzleDirective(VIEW_ONLONGCLICKLISTENER_DIRECTIVE),
        SwazzleDirective(WEBVIEW_CLIENT_DIRECTIVE),
        SwazzleDirective(OKHTTP_BUILDER_DIRECTIVE),
        SwazzleDirective(VOLLEY_NETWORK_DISPATCHER_DIRECTIVE),
        SwazzleDirective(FCM_CLIENT_DIRECTIVE)
    )

/**
 * The switch of each directive, keyed by the interface or class the directive targets.
 */
internal fun <T> directiveSwitches(
    onClick: T,
    onLongClick: T,
    webview: T,
    okHttp: T,
    volley: T,
    firebaseMessaging: T
): Map<String, T> = mapOf(
    VIEW_ONCLICKLISTENER_DIRECTIVE.getValue("interface") as String to onClick,
    VIEW_ONLONGCLICKLISTENER_DIRECTIVE.getValue("interface") as String to onLongClick,
    WEBVIEW_CLIENT_DIRECTIVE.getValue("class") as String to webview,
    OKHTTP_BUILDER_DIRECTIVE.getValue("class") as String to okHttp,
    VOLLEY_NETWORK_DISPATCHER_DIRECTIVE.getValue("class") as String to volley,
    FCM_CLIENT_DIRECTIVE.getValue("class") as String to firebaseMessaging
)
