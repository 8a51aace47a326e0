package com.prisaza.bitpocket.discover;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The DApp shim (assets/discover.injectionScript.js) run in Rhino against a recording bridge. */
public class InjectionScriptTest {

    @Test
    public void shimBridgesCallsAndSettlesThem() throws Exception {
        String shim = new String(Files.readAllBytes(Paths.get("src/main/assets/discover.injectionScript.js")), StandardCharsets.UTF_8);
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            run(cx, scope, "var calls = [], seen; function rec(n) { return function (id, args) { calls.push([n, id, args]); }; }"
                    + "var window = {BitPocketBridge: {signMessage: rec('signMessage'), signPsbt: rec('signPsbt')}};");
            run(cx, scope, shim);
            run(cx, scope, "var first = window.bitpocket; window.bitpocket.unisat.signMessage('hi').then(function (v) { seen = v; });"
                    + "window.bitpocket.unisat.signPsbt('p');");
            run(cx, scope, shim);
            run(cx, scope, "window.bitpocket._resolveCallback(calls[0][1], 'sig');");
            cx.processMicrotasks();
            assertEquals("signMessage [\"hi\"] signPsbt [\"p\"]", run(cx, scope, "calls.map(function (c) { return c[0] + ' ' + c[2]; }).join(' ')"));
            assertEquals("sig", run(cx, scope, "seen"));
            assertEquals(true, run(cx, scope, "first === window.bitpocket"));
        } finally {
            Context.exit();
        }
    }

    private static Object run(Context cx, Scriptable scope, String js) {
        return cx.evaluateString(scope, js, "js", 1, null);
    }
}
