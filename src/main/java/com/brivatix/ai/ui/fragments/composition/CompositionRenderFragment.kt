/*
 * Keeps a browser-side script as a string constant. When it runs in a page it defines
 * window.sgxFeed, which stores a data feed and fills every element whose data-sgx-feed binding
 * names that feed. Each element gets either one fixed row or rows cycled on a timer. Bindings that
 * fail to parse and feeds or columns that cannot be found are ignored.
 */
package com.brivatix.ai.ui.fragments.composition

/**
 * bind looks up the bound column, then rowMode decides: a number shows that 1-based row once,
 * while other modes cycle rows sorted by order_index, filtered in match mode to rows whose match
 * column equals matchValue. Cycling starts at initialRow minus one or the index saved in
 * localStorage unless enableCycleReset, and advances by step every cycleDuration seconds (default
 * 30, at least 1); with 5 rows, index 4 and step 2 the next index is 1. One timer per data-sgx-id
 * means later feed updates only refresh the shown value. Images and iframes get src, other
 * elements text; empty values are skipped.
 */
private val DATA_FEED_RUNTIME = """
(function () {
  var feeds = {};
  var timers = {};
  function valueOf(row, col) {
    if (!row || !col || !row.column_values) return '';
    var v = row.column_values[col.name];
    if (v === undefined) v = row.column_values[col.id];
    if (v === undefined || v === null) return '';
    if (typeof v === 'string') {
      try { var p = JSON.parse(v); if (p && typeof p === 'object') v = p; else return v; } catch (e) { return v; }
    }
    if (typeof v === 'object') return v.dataUrl || v.url || v.src || v.fileUrl || v.link || JSON.stringify(v);
    return String(v);
  }
  function activeRows(feed, b) {
    var rows = (feed.rows || []).slice().sort(function (a, c) { return (a.order_index || 0) - (c.order_index || 0); });
    if (b.rowMode === 'match' && b.matchColumnId && b.matchValue) {
      var mc = (feed.columns || []).filter(function (c) { return c.id === b.matchColumnId; })[0];
      if (mc) rows = rows.filter(function (r) {
        var v = r.column_values ? (r.column_values[mc.name] !== undefined ? r.column_values[mc.name] : r.column_values[mc.id]) : undefined;
        return String(v) === String(b.matchValue);
      });
    }
    return rows;
  }
  function show(el, value) {
    if (!value) return;
    var tag = el.tagName;
    if (tag === 'IMG' || tag === 'IFRAME') { if (el.getAttribute('src') !== value) el.setAttribute('src', value); }
    else if (el.textContent !== value) el.textContent = value;
  }
  function bind(el) {
    var b; try { b = JSON.parse(el.getAttribute('data-sgx-feed')); } catch (e) { return; }
    var feed = feeds[b.feedId]; if (!feed) return;
    var col = (feed.columns || []).filter(function (c) { return c.id === b.columnId; })[0];
    if (!col) return;
    var key = 'sgx_feed_' + el.getAttribute('data-sgx-id') + '_' + b.feedId;
    var fixed = parseInt(b.rowMode, 10);
    if (b.rowMode !== 'all' && b.rowMode !== 'match' && !isNaN(fixed)) {
      var all = activeRows(feed, b);
      show(el, valueOf(all[Math.max(0, fixed - 1)], col));
      return;
    }
    var rows = activeRows(feed, b);
    if (!rows.length) return;
    var idx = el.__sgxIdx;
    if (idx === undefined) {
      idx = Math.max(0, (Number(b.initialRow) || 1) - 1);
      if (!b.enableCycleReset) {
        try { var s = Number(localStorage.getItem(key)); if (!isNaN(s) && localStorage.getItem(key) !== null) idx = s; } catch (e) {}
      }
    }
    if (idx >= rows.length) idx = idx % rows.length;
    el.__sgxIdx = idx;
    show(el, valueOf(rows[idx], col));
    var id = el.getAttribute('data-sgx-id');
    if (timers[id]) return;
    var step = Number(b.step) || 1;
    var every = Math.max(1, Number(b.cycleDuration) || 30) * 1000;
    timers[id] = setInterval(function () {
      var f = feeds[b.feedId]; if (!f) return;
      var r = activeRows(f, b); if (!r.length) return;
      el.__sgxIdx = (el.__sgxIdx + step) % r.length;
      if (!b.enableCycleReset) { try { localStorage.setItem(key, String(el.__sgxIdx)); } catch (e) {} }
      show(el, valueOf(r[el.__sgxIdx], col));
    }, every);
  }
  window.sgxFeed = function (feedId, response) {
    var feed = response && (response.dataFeed || response);
    if (!feed) return;
    feeds[feedId] = feed;
    var els = document.querySelectorAll('[data-sgx-feed]');
    for (var i = 0; i < els.length; i++) {
      try { var b = JSON.parse(els[i].getAttribute('data-sgx-feed')); if (b.feedId === feedId) bind(els[i]); } catch (e) {}
    }
  };
})();
"""
