/*
 * Stand-in for the app's backend, which cannot be had here: the REST calls of
 * api/ApiInterface (form-encoded POST), the socket.io events that Main and Chat listen to, and
 * the file server behind RetrofitClient and App.url (under /friendlychat/). It listens on
 * 127.0.0.1, port PORT (default 3000), and keeps all its data in memory.
 * Start: npm install && npm start; point the app at it with -Dfriend.server=http://127.0.0.1:3000/
 */
const http = require("http");
const crypto = require("crypto");
const Busboy = require("busboy");
const { Server } = require("socket.io");

const PAGE = 20;
const DAY = 24 * 60 * 60 * 1000;
const PLANS = { sub_1: 30, sub_6: 180, sub_20: 360 };

const users = new Map();      // id -> user
const rooms = new Map();      // room -> {room, user1, user2, muted: Set, deleted: {}, cleared: {}}
const messages = [];          // every stored chat item
const likes = [];             // {id, from, to}
const blocks = [];            // {id, from, to}
const reports = [];
const files = new Map();      // file name -> Buffer
let nextUser = 100;
let nextId = 1;

// The two bot users that the app names (ids 11 and 12), with their greetings in order.
const BOTS = {
  11: ["سلام! خوش اومدی", "از کدوم شهری؟", "اگه خواستی با هم گپ بزنیم"],
  12: ["سلام، وقتت بخیر", "چه خبر؟ روز خوبی داشته باشی"],
};
for (const [id, name] of [["11", "نازنین"], ["12", "مریم"]]) {
  users.set(id, { id, android_id: "", token: "", username: name, gender: "زن", age: "25", city: "تهران",
    state: "تهران", bio: "", profile: "", online: false, last_seen: Date.now(), device_id: "", sub_until: 0, push: 1 });
}

function two(n) { return String(n).padStart(2, "0"); }
function day(ts) { const d = new Date(ts); return `${d.getFullYear()}/${two(d.getMonth() + 1)}/${two(d.getDate())}`; }
function clock(ts) { const d = new Date(ts); return `${two(d.getHours())}:${two(d.getMinutes())}`; }
function page(list, p) { const n = Math.max(1, parseInt(p, 10) || 1); return list.slice((n - 1) * PAGE, n * PAGE); }
function byToken(token) { for (const u of users.values()) if (token && u.token === token) return u; return null; }
function subscribed(u) { return u.sub_until > Date.now(); }
function blocked(a, b) { return blocks.some(x => (x.from === a && x.to === b) || (x.from === b && x.to === a)); }
function side(room, id) { return room.user1 === id ? "1" : "2"; }
function other(room, id) { return room.user1 === id ? room.user2 : room.user1; }

function searchRow(u) { return { id: u.id, username: u.username, profile: u.profile, age: u.age, city: u.city, online: u.online ? 1 : 0 }; }

/** "ثانیه" while online, else how long ago the user was last seen, in Persian. */
function lastSeen(u) {
  if (u.online) return "۰ ثانیه";
  const s = Math.floor((Date.now() - u.last_seen) / 1000);
  if (s < 60) return `${s} ثانیه`;
  if (s < 3600) return `${Math.floor(s / 60)} دقیقه`;
  if (s < 86400) return `${Math.floor(s / 3600)} ساعت`;
  return `${Math.floor(s / 86400)} روز`;
}

function item(m) {
  return { id: m.id, my_id: m.my_id, user_id: m.user_id, room: m.room, message: m.message, file_name: m.file_name,
    gallery: m.gallery, data: day(m.ts), time: clock(m.ts), seen: m.seen, id_replay: m.id_replay,
    title_replay: m.title_replay, message_replay: m.message_replay };
}

function openRoom(a, b) {
  for (const r of rooms.values()) if ((r.user1 === a && r.user2 === b) || (r.user1 === b && r.user2 === a)) return r;
  const r = { room: crypto.randomUUID(), user1: a, user2: b, muted: new Set(), deleted: {}, cleared: {} };
  rooms.set(r.room, r);
  return r;
}

function store(f, event) {
  const r = rooms.get(f.room);
  if (!r) return { status: false, message: "گفتگو پیدا نشد" };
  if (blocked(f.my_id, f.user_id)) return { status: false, message: "این کاربر مسدود است" };
  const m = { id: String(nextId++), room: f.room, my_id: f.my_id, user_id: f.user_id, message: f.message || "",
    file_name: f.file_name || "", gallery: f.gallery || "", ts: Date.now(), seen: 1, id_replay: f.id_replay || "0",
    title_replay: f.title_replay || "", message_replay: f.message_replay || "", sub: f.sub };
  messages.push(m);
  r.deleted = {};
  emitTo(f.user_id, event, item(m));
  return { status: true, id: m.id, url: m.file_name };
}

function visible(r, id) {
  const cleared = r.cleared[side(r, id)] || 0;
  return messages.filter(m => m.room === r.room && m.ts >= cleared);
}

const api = {
  "/user/register": f => {
    if (!f.android_id) return { status: false, message: "شناسه دستگاه نیامده است" };
    const u = { id: String(nextUser++), android_id: f.android_id, token: crypto.randomBytes(16).toString("hex"),
      username: f.username, gender: f.gender, age: f.age, city: f.city, state: f.state, bio: "", profile: "",
      online: false, last_seen: Date.now(), device_id: "", sub_until: 0, push: 1 };
    users.set(u.id, u);
    return { status: true, token: u.token, id: u.id, message: "ثبت نام انجام شد" };
  },
  "/user/login": f => {
    const u = [...users.values()].find(x => x.android_id && x.android_id === f.android_id);
    if (!u) return { status: false, message: "کاربر پیدا نشد" };
    return { status: true, token: u.token, id: u.id, username: u.username, profile: u.profile, bio: u.bio,
      gender: u.gender, age: u.age, city: u.city, state: u.state };
  },
  "/user/get_info": f => {
    const u = users.get(f.id);
    if (!u) return { status: false, message: "کاربر پیدا نشد" };
    return { status: true, username: u.username, profile: u.profile, city: u.city, age: u.age, bio: u.bio, data: lastSeen(u) };
  },
  "/user/set_device_id": f => {
    const u = byToken(f.token);
    if (!u) return { status: false, message: "کاربر پیدا نشد" };
    u.device_id = f.device_id;
    return { status: true };
  },
  "/user/get_search": f => ({ status: true, product: page(search(f), f.page).map(searchRow) }),
  "/user/get_search_user": f => ({ status: true, product: search(f).filter(u => u.username.includes(f.username || "")).slice(0, PAGE).map(searchRow) }),
  "/user/update_profile": f => {
    const u = byToken(f.token);
    if (!u) return { status: false, message: "کاربر پیدا نشد" };
    for (const k of ["username", "profile", "gender", "age", "city", "state", "bio"]) if (f[k] !== undefined) u[k] = f[k];
    return { status: true, message: "پروفایل ذخیره شد" };
  },
  "/user/get_subscription": f => {
    const u = byToken(f.token);
    if (!u) return { status: false, message: "کاربر پیدا نشد" };
    if (f.push !== undefined) u.push = parseInt(f.push, 10);
    return { status: true, subscription: subscribed(u) ? `${Math.ceil((u.sub_until - Date.now()) / DAY)} روز` : "" };
  },
  "/user/set_subscription": f => {
    const u = byToken(f.token);
    if (!u || !PLANS[f.product_id]) return { status: false, message: "خرید ثبت نشد" };
    u.sub_until = Math.max(u.sub_until, Date.now()) + PLANS[f.product_id] * DAY;
    return { status: true, message: "اشتراک فعال شد" };
  },
  "/room/get_vip": f => ({ status: true, product: page([...users.values()].filter(u => subscribed(u) || BOTS[u.id]),
    f.page).map(u => ({ id: u.id, username: u.username, profile: u.profile, online: u.online ? 1 : 0 })) }),
  "/type_chat": f => store(f, "chat"),
  "/upload_file": f => store(f, "chat"),
  "/get_chat": f => {
    const r = rooms.get(f.room);
    if (!r) return { status: false, product: [] };
    const me = f.type === "1" ? r.user1 : r.user2;
    return { status: true, product: page(visible(r, me).reverse(), f.page).map(item) };
  },
  "/room/get_user_chat": f => {
    const list = [];
    for (const r of rooms.values()) {
      if ((r.user1 !== f.my_id && r.user2 !== f.my_id) || r.deleted[side(r, f.my_id)]) continue;
      const shown = visible(r, f.my_id);
      const last = shown[shown.length - 1];
      const u = users.get(other(r, f.my_id));
      list.push({ ts: last ? last.ts : 0, row: { id: r.room, user_id: u.id, username: u.username, profile: u.profile,
        online: u.online ? 1 : 0, vip: subscribed(u) ? 1 : 0, message: last ? (last.file_name || last.message) : "",
        data: last ? day(last.ts) : "", unseen: shown.filter(m => m.user_id === f.my_id && m.seen < 2).length,
        type: side(r, f.my_id), room: r.room } });
    }
    list.sort((a, b) => b.ts - a.ts);
    return { status: true, product: page(list.map(x => x.row), f.page) };
  },
  "/report/report": f => { reports.push(f); return { status: true, message: "گزارش ثبت شد" }; },
  "/room/update_push_chat": f => {
    const r = openRoom(f.my_id, f.user_id);
    if (r.muted.delete(f.my_id)) return { status: true, message: "اعلان این گفتگو روشن شد" };
    r.muted.add(f.my_id);
    return { status: true, message: "اعلان این گفتگو خاموش شد" };
  },
  "/like/get_count_like": f => ({ status: true, user_count: likes.filter(x => x.to === f.my_id).length }),
  "/block/get_count_block": f => ({ status: true, user_count: blocks.filter(x => x.from === f.my_id).length }),
  "/like/get_like": f => ({ status: true, product: page(likes.filter(x => x.to === f.my_id), f.page).map(x => {
    const u = users.get(x.from); return { id: x.id, user_id: u.id, username: u.username, profile: u.profile }; }) }),
  "/block/get_block": f => ({ status: true, product: page(blocks.filter(x => x.from === f.my_id), f.page).map(x => {
    const u = users.get(x.to); return { id: x.id, user_id: u.id, username: u.username, profile: u.profile }; }) }),
  "/like/get_mylike": f => ({ status: likes.some(x => x.from === f.my_id && x.to === f.user_id) }),
  "/like/set_like": f => {
    if (!users.has(f.user_id)) return { status: false, message: "کاربر پیدا نشد" };
    if (!likes.some(x => x.from === f.my_id && x.to === f.user_id)) likes.push({ id: String(nextId++), from: f.my_id, to: f.user_id });
    return { status: true, message: "لایک شد" };
  },
  "/like/remove_like": f => {
    const i = likes.findIndex(x => x.from === f.my_id && x.to === f.user_id);
    if (i < 0) return { status: false, message: "لایک نشده بود" };
    likes.splice(i, 1);
    return { status: true, message: "لایک برداشته شد" };
  },
  "/block/set_block": f => {
    if (!blocks.some(x => x.from === f.my_id && x.to === f.user_id)) blocks.push({ id: String(nextId++), from: f.my_id, to: f.user_id });
    return { status: true, message: "کاربر مسدود شد" };
  },
  "/block/remove_block": f => {
    const i = blocks.findIndex(x => x.from === f.my_id && x.to === f.user_id);
    if (i < 0) return { status: false, message: "مسدود نبود" };
    blocks.splice(i, 1);
    return { status: true, message: "کاربر از لیست سیاه خارج شد" };
  },
  "/room/set_chat": f => {
    if (!users.has(f.user_id)) return { status: false, message: "کاربر پیدا نشد" };
    if (blocked(f.my_id, f.user_id)) return { status: false, message: "این کاربر مسدود است" };
    const r = openRoom(f.my_id, f.user_id);
    delete r.deleted[side(r, f.my_id)];
    return { status: true, room: r.room, type: side(r, f.my_id) };
  },
  "/room/set_chat_fake": f => {
    const lines = BOTS[f.my_id];
    const text = lines && lines[parseInt(f.count, 10) - 1];
    if (!text || !users.has(f.user_id)) return { status: false, message: "پیامی نیست" };
    const r = openRoom(f.my_id, f.user_id);
    return store({ room: r.room, my_id: f.my_id, user_id: f.user_id, message: text }, "chat_fake");
  },
  "/delete_chat": f => {
    const r = rooms.get(f.room);
    if (!r) return { status: false, message: "گفتگو پیدا نشد" };
    r.deleted[f.type] = true;
    r.cleared[f.type] = Date.now() + 1;
    return { status: true, message: "گفتگو حذف شد" };
  },
  "/delete_history": f => {
    const r = rooms.get(f.room);
    if (!r) return { status: false, message: "گفتگو پیدا نشد" };
    r.cleared[f.type] = Date.now() + 1;
    return { status: true, message: "تاریخچه پاک شد" };
  },
  "/remove_item": f => {
    const i = messages.findIndex(m => m.id === f.id && m.room === f.room);
    if (i < 0) return { status: false, message: "پیام پیدا نشد" };
    messages.splice(i, 1);
    return { status: true };
  },
  "/edit_message": f => {
    const m = messages.find(x => x.id === f.id && x.room === f.room);
    if (!m) return { status: false, message: "پیام پیدا نشد" };
    m.message = f.message;
    return { status: true };
  },
  "/update_seen": f => {
    const m = messages.find(x => x.id === f.id && x.room === f.room && x.my_id === f.user_id);
    if (!m) return { status: false };
    m.seen = 2;
    return { status: true };
  },
  "/friendlychat/delete_file.php": f => ({ status: files.delete(f.file_name) }),
};

function search(f) {
  const start = parseInt(f.age_start, 10) || 0;
  const end = parseInt(f.age_end, 10) || 999;
  let list = [...users.values()];
  if (f.type === "city" || f.type === "nazdik") list = list.filter(u => u.city === f.city);
  if (f.type === "online") list = list.filter(u => u.online);
  if (f.type === "order") {
    list = list.filter(u => { const a = parseInt(u.age, 10); return a >= start && a <= end; });
    if (f.gender) list = list.filter(u => u.gender === f.gender);
    if (f.city) list = list.filter(u => u.city === f.city);
  }
  if (f.type === "random") return list.sort((a, b) => crypto.createHash("md5").update(a.id).digest()[0] - crypto.createHash("md5").update(b.id).digest()[0]);
  return list.sort((a, b) => (b.online - a.online) || (b.last_seen - a.last_seen));
}

/** The multipart uploads of the file server: fields and one file. */
function upload(req, done) {
  const fields = {};
  let file = null;
  const bb = Busboy({ headers: req.headers });
  bb.on("field", (name, value) => { fields[name] = value; });
  bb.on("file", (name, stream, info) => {
    const chunks = [];
    stream.on("data", c => chunks.push(c));
    stream.on("end", () => { file = { name: info.filename, data: Buffer.concat(chunks) }; });
  });
  bb.on("close", () => done(fields, file));
  req.pipe(bb);
}

function send(res, code, body, type = "application/json; charset=utf-8") {
  const data = typeof body === "string" || Buffer.isBuffer(body) ? body : JSON.stringify(body);
  res.writeHead(code, { "Content-Type": type, "Content-Length": Buffer.byteLength(data) });
  res.end(data);
}

const server = http.createServer((req, res) => {
  const path = new URL(req.url, "http://localhost").pathname;
  if (req.method === "GET" && path.startsWith("/friendlychat/upload/")) {
    const data = files.get(decodeURIComponent(path.substring("/friendlychat/upload/".length)));
    return data ? send(res, 200, data, "application/octet-stream") : send(res, 404, "not found", "text/plain");
  }
  if (req.method !== "POST") return send(res, 404, "not found", "text/plain");
  if (path === "/friendlychat/upload_file.php" || path === "/friendlychat/upload_file_chat.php") {
    return upload(req, (fields, file) => {
      if (!file) return send(res, 200, { status: false, message: "فایلی نیامده است" });
      const name = path.endsWith("upload_file.php") ? fields.name_pic || file.name : file.name;
      files.set(name, file.data);
      const url = path.endsWith("upload_file.php") ? `http://${req.headers.host}/friendlychat/upload/${encodeURIComponent(name)}` : name;
      send(res, 200, { status: true, url, message: "فایل ذخیره شد" });
    });
  }
  const handler = api[path];
  if (!handler) return send(res, 404, "not found", "text/plain");
  let body = "";
  req.on("data", c => { body += c; });
  req.on("end", () => send(res, 200, handler(Object.fromEntries(new URLSearchParams(body)))));
});

const io = new Server(server);
const sockets = new Map();    // user id -> Set of sockets

function emitTo(id, event, data) {
  for (const s of sockets.get(id) || []) s.emit(event, data);
}

io.on("connection", socket => {
  socket.on("nickname", id => {
    id = String(id);
    socket.data.id = id;
    if (!sockets.has(id)) sockets.set(id, new Set());
    sockets.get(id).add(socket);
    const u = users.get(id);
    if (u) u.online = true;
    socket.broadcast.emit("connect_user", { id });
  });
  socket.on("disconnect", () => {
    const id = socket.data.id;
    if (!id) return;
    const own = sockets.get(id);
    own.delete(socket);
    if (own.size > 0) return;
    const u = users.get(id);
    if (u) { u.online = false; u.last_seen = Date.now(); }
    socket.broadcast.emit("disconnect_user", { id });
  });
});

const port = parseInt(process.env.PORT || "3000", 10);
server.listen(port, "127.0.0.1", () => console.log(`backend stand-in on http://127.0.0.1:${port}/`));
