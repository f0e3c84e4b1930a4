/* Shared by the older screens' pages: the bridge up to the Java, the books, and what pickers and dialogs share. */

// Book names as handelIntent's bookProgramNames spells them; book number = index + 1.
var BOOKS = ("Genesis Exodus Leviticus Numbers Deuteronomy Joshua Judges Ruth ISamuel IISamuel IKings IIKings IChronicles IIChronicles Ezra Nehemiah Esther Job Psalms Proverbs Ecclesiastes SongofSolomon Isaiah Jeremiah Lamentations Ezekiel Daniel Hosea Joel Amos Obadiah Jonah Micah " +
  "Nahum Habakkuk Zephaniah Haggai Zechariah Malachi Matthew Mark Luke John Acts Romans ICorinthians IICorinthians Galatians Ephesians Philippians Colossians IThessalonians IIThessalonians ITimothy IITimothy Titus Philemon Hebrews James IPeter IIPeter IJohn IIJohn IIIJohn Jude Revelation").split(" ");
// Chapters in each book.
var CHAPTERS = [50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22];
// The chapters that kjvSample.txt holds ("book|chapter") and their verse counts.
var SAMPLE = {"1|1": 31, "1|2": 25, "39|1": 14, "43|3": 36, "46|1": 31};
var VERSIONS = ["kjv"];

// Commands go up by navigating to dotbaction:<command>:<arg>..., one at a time (a second navigation at once could replace the first).
var commandQueue = [], commandBusy = false, screenDark = false;
function sendCommandUp(command) {
  // the Java's dark-screen timer sends darkenScreen through here; focus.html brightens at the next touch
  if (String(command).indexOf("dotbaction:darkenScreen") == 0) screenDark = true;
  commandQueue.push(command);
  if (!commandBusy) nextCommand();
}
function nextCommand() {
  if (!commandQueue.length) { commandBusy = false; return; }
  commandBusy = true;
  window.location.href = commandQueue.shift();
  setTimeout(nextCommand, 60);
}
// sendCommand(name, arg, ...): the Java decodes twice, then splits on ':' skipping empty parts,
// so each argument is encoded twice, keeps no colon (";" stands for it) and must not be empty.
function sendCommand(name) {
  var url = "dotbaction:" + name + ":";
  for (var i = 1; i < arguments.length; i++) {
    url += (i > 1 ? ":" : "") + encodeURIComponent(encodeURIComponent(String(arguments[i]).replace(/:/g, ";")));
  }
  sendCommandUp(url);
}

function bookTitle(n) { // 1..66 -> "1 Corinthians"
  var s = BOOKS[n - 1].replace("Songof", "Song of ");
  var m = /^(I{1,3})([A-Z].*)$/.exec(s);
  return m ? m[1].length + " " + m[2] : s;
}
function bookNumber(name) {
  for (var i = 0; i < BOOKS.length; i++) if (BOOKS[i] == name) return i + 1;
  var n = parseInt(name, 10);
  return n >= 1 && n <= 66 ? n : 1;
}
function clampInt(v, min, max) {
  v = parseInt(v, 10);
  return isNaN(v) || v < min ? min : (v > max ? max : v);
}
// "version|Book|chapter|verse" -> {version, book (1-66), chapter, verse}
function parseRef(ref) {
  var p = String(ref).split("|"), r = {};
  r.version = VERSIONS.indexOf(String(p[0]).toLowerCase()) >= 0 ? String(p[0]).toLowerCase() : VERSIONS[0];
  r.book = bookNumber(p[1]);
  r.chapter = clampInt(p[2], 1, CHAPTERS[r.book - 1]);
  r.verse = clampInt(p[3], 1, SAMPLE[r.book + "|" + r.chapter] || 1);
  return r;
}
function refString(r) { return r.version + "|" + BOOKS[r.book - 1] + "|" + r.chapter + "|" + r.verse; }
function escapeHtml(s) { return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;"); }

// The links of the Extras screen (extras__main.html, and focus.html's openExtras); the titles are those tbonJsAlert compares.
function extrasLinks(withMap, bookMessage) {
  function link(label, message, title) {
    return '<a class="extra" href="#" onclick="sendCommand(\'onJsAlert\', \'' + message + '\', \'' + title + '\'); return false;">' + label + '</a>';
  }
  return link("Reading Plan", "Read the whole Bible in a year", "Reading Plan") +
    link("Book Info", bookMessage, "Book Info") +
    (withMap ? link("Map", "Map of Bible lands", "Map") : "") +
    link("More from KJV Bible", "KJV Bible, the King James text", "More Touch Bible");
}

// Pickers (version, book, chapter, verse): one list, the chosen line marked and scrolled to.
function randomInt(min, max) {
  min = Math.ceil(Number(min)); max = Math.floor(Number(max));
  return min + Math.floor(Math.random() * (max - min + 1));
}
function fillPicker(labels, chosen, marked) {
  var html = "";
  for (var i = 0; i < labels.length; i++) {
    html += '<li id="p' + i + '" class="' + (i == chosen ? "chosen " : "") + (marked && marked[i] ? "sample" : "") +
      '" onclick="pick(' + i + ')">' + labels[i] + "</li>";
  }
  document.getElementById("list").innerHTML = html;
  var el = document.getElementById("p" + chosen);
  if (el) window.scrollTo(0, el.offsetTop - (window.innerHeight - el.offsetHeight) / 2);
}

// Dialog pages (tbonJsAlert calls these once the page has loaded).
var fontSize = "1", readingPlanDay = 1;
function setFontSize(size) {
  fontSize = String(size);
  document.body.style.fontSize = (parseFloat(size) || 1) + "em";
  if (typeof fontSizeWasSet == "function") fontSizeWasSet(fontSize);
}
function setMessage(message) {
  var el = document.getElementById("message");
  if (el) el.textContent = message;
  if (typeof messageWasSet == "function") messageWasSet(String(message));
}
function setNewDay(day) { // the reading-plan day kept in the preferences
  readingPlanDay = clampInt(day, 1, 365);
  if (typeof dayWasSet == "function") dayWasSet(readingPlanDay);
}
