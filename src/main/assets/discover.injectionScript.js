// DApp provider shim injected by DiscoverActivity: window.bitpocket.unisat (BTC) and .ln (Lightning) over BitPocketBridge.
(function () {
  if (window.bitpocket) return;
  var n = 0, pending = {};
  // PSBT signers: Java reads arr[1] as options only if present, so an undefined options arg is not sent.
  var optionalLast = {signPsbt: 1, signTAPsbt: 1, biHelixSignPsbt: 1};

  function call(method, args) {
    return new Promise(function (resolve, reject) {
      var id = "cb_" + (++n) + "_" + Date.now();
      pending[id] = {resolve: resolve, reject: reject};
      try {
        window.BitPocketBridge[method](id, JSON.stringify(args));
      } catch (e) {
        delete pending[id];
        reject(e);
      }
    });
  }

  function settle(id, how, value) {
    var p = pending[id];
    if (!p) return;
    delete pending[id];
    p[how](value);
  }

  // table: provider method -> number of args; bridge(name) gives the Java method name.
  function provider(table, bridge) {
    var handlers = {}, p = {
      on: function (event, handler) {
        (handlers[event] = handlers[event] || []).push(handler);
      },
      _emit: function (event, data) {
        var h = (handlers[event] || []).slice();
        for (var i = 0; i < h.length; i++) h[i](data);
      }
    };
    for (var k in table) p[k] = method(bridge(k), table[k], optionalLast[k]);
    return p;
  }

  function method(bridgeMethod, arity, lastOptional) {
    return function () {
      for (var args = [], i = 0; i < arity; i++) args[i] = arguments[i];
      if (lastOptional && args[arity - 1] === undefined) args.length--;
      return call(bridgeMethod, args);
    };
  }

  window.bitpocket = {
    _resolveCallback: function (id, result) { settle(id, "resolve", result); },
    _rejectCallback: function (id, error) { settle(id, "reject", new Error(String(error))); },
    unisat: provider({
      requestAccounts: 0, getAccounts: 0, getEthereumAccounts: 0, getBiHelixAccounts: 0,
      getNetwork: 0, switchNetwork: 1, getPublicKey: 0, getBiHelixPublicKey: 0,
      signMessage: 1, biHelixSignMessage: 1, signTAMessage: 1,
      signPsbt: 2, signTAPsbt: 2, biHelixSignPsbt: 2,
      getBiHelixBalance: 0, getBtcPrices: 0, openBtcPayForSignedPsbt: 2, pushPsbt: 2,
      getWalletId: 0, getBiHelixDescriptor: 0, getBalance: 0, disconnect: 0
    }, function (k) { return k == "disconnect" ? "btcDisconnect" : k; }),
    ln: provider({
      requestAccounts: 0, getAccounts: 0, getBalance: 0, getTokenList: 0, getNFTList: 0,
      getAssetMetaInfo: 1, getNftMetaInfo: 1,
      sendSats: 4, sendToken: 5, sendNFT: 4, disconnect: 0
    }, function (k) { return "ln" + k.charAt(0).toUpperCase() + k.slice(1); })
  };
})();
