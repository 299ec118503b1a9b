/* TVMini page runtime: call(method, params) -> Promise; native answers via __nativeResult. */
(function (w) {
  var seq = 0, pending = {};
  w.TVMiniRuntime = {
    __nativeResult: function (r) {
      if (typeof r == "string") try { r = JSON.parse(r); } catch (e) { return; }
      var p = r && pending[r.callbackId];
      if (!p) return;
      delete pending[r.callbackId];
      if (r.ok) p[0](r.result);
      else p[1](r.error || { code: "UNKNOWN", message: "未知错误" });
    },
    call: function (method, params) {
      return new Promise(function (resolve, reject) {
        var id = "cb_" + Date.now().toString(36) + "_" + ++seq;
        pending[id] = [resolve, reject];
        try {
          w.TVMiniNative.postMessage(JSON.stringify({ method: method, params: params || {}, callbackId: id }));
        } catch (e) {
          delete pending[id];
          reject({ code: "NATIVE_UNAVAILABLE", message: "原生接口不可用" });
        }
      });
    }
  };
})(window);
