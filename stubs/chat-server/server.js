// Stand-in for the app's chat backend (chat, media upload, report/feedback,
// ad service), written for the Android app's tests. There is no real service
// behind it: everything lives in memory or in DATA_DIR.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const os = require('os');
const path = require('path');
const express = require('express');
const multer = require('multer');
const socketio = require('socket.io');

const config = require('./config.json');
const PORT = Number(process.env.PORT) || 4000;
const DATA_DIR = process.env.DATA_DIR || path.join(os.tmpdir(), 'chat-server-stand-in');
const UPLOADS = path.join(DATA_DIR, 'uploads');
fs.mkdirSync(UPLOADS, { recursive: true });

const tokens = new Map(); // token -> android_id
const users = new Set(); // android_ids that logged in

const randomHex = (n) => crypto.randomBytes(n).toString('hex');
const appendLine = (file, obj) =>
  fs.appendFileSync(path.join(DATA_DIR, file), JSON.stringify(obj) + '\n');

// ---------------------------------------------------------------- HTTP
const app = express();
app.use(express.urlencoded({ extended: false }));

app.post('/api/auth/login', (req, res) => {
  const androidId = req.body.android_id;
  if (!androidId) return res.status(400).json({ status: 'fail' });
  const token = randomHex(16);
  tokens.set(token, androidId);
  users.add(androidId);
  res.json({ status: 'success', token });
});

app.post('/api/auth/report/add', (req, res) => {
  const { reporter, report_to, reason, desc } = req.body;
  if (!users.has(reporter) || !reason) return res.status(403).json({ status: 'fail' });
  appendLine('reports.jsonl', { reporter, report_to, reason, desc, at: new Date().toISOString() });
  res.json({ status: 'success' });
});

app.post('/api/auth/feedback/add', (req, res) => {
  const { feedback_by, feedback_type, desc, email } = req.body;
  if (!users.has(feedback_by) || !desc) return res.status(403).json({ status: 'fail' });
  appendLine('feedback.jsonl', { feedback_by, feedback_type, desc, email, at: new Date().toISOString() });
  res.json({ status: 'success' });
});

const upload = multer({
  storage: multer.diskStorage({
    destination: UPLOADS,
    filename: (req, file, cb) => cb(null, randomHex(12) + '.jpg'),
  }),
});

app.post('/api/post/add', upload.single('post_image'), (req, res) => {
  if (!tokens.has(req.body.token)) {
    if (req.file) fs.unlink(req.file.path, () => {});
    return res.status(401).json({ status: 'fail' });
  }
  if (!req.file) return res.status(400).json({ status: 'fail' });
  res.json({ messageid: Number(req.body.messageid), filename: req.file.filename });
});

app.get('/api/post/image/:name', (req, res) => {
  const file = path.join(UPLOADS, path.basename(req.params.name));
  fs.stat(file, (err, st) => {
    if (err || !st.isFile()) return res.sendStatus(404);
    res.sendFile(file);
  });
});

app.get('/api/adservice/ad/logo/:name', (req, res) => {
  if (req.params.name !== config.ad.logo) return res.sendStatus(404);
  res.sendFile(path.join(__dirname, path.basename(config.ad.logo)));
});

// ---------------------------------------------------------------- socket.io
// TLS with a self-signed certificate for the *.example hosts; the tests trust it (trust.p12)
const tls = (name) => fs.readFileSync(path.join(__dirname, name));
const server = https.createServer({ key: tls('key.pem'), cert: tls('cert.pem') }, app);
const io = socketio(server);
const queues = new Map(); // topic -> [socket, ...] waiting

function parse(payload) {
  if (typeof payload === 'string') {
    try { return JSON.parse(payload); } catch (e) { return {}; }
  }
  return payload || {};
}

function dequeue(socket) {
  for (const list of queues.values()) {
    const i = list.indexOf(socket);
    if (i >= 0) list.splice(i, 1);
  }
}

function enqueue(socket) {
  dequeue(socket);
  const list = queues.get(socket.topic) || [];
  queues.set(socket.topic, list);
  const other = list.find((s) => s !== socket && s.user && s.connected && !s.partner);
  if (!other) return list.push(socket);
  dequeue(other);
  socket.partner = other;
  other.partner = socket;
  socket.emit('state', { status: 'joined', partnerid: other.user });
  other.emit('state', { status: 'joined', partnerid: socket.user });
}

function unpair(socket) {
  const partner = socket.partner;
  if (!partner) return;
  socket.partner = null;
  partner.partner = null;
  partner.emit('state', { status: 'left' });
}

io.on('connection', (socket) => {
  const query = socket.handshake.query || {};
  if (!query.secret_key || !query.version_code || !query.app_package) return socket.disconnect(true);
  socket.user = null;
  socket.partner = null;
  socket.topic = query.topic || 'anything';

  // Register a handler that only runs for an authenticated socket.
  const on = (event, fn) => socket.on(event, (payload) => { if (socket.user) fn(payload); });

  socket.on('authenticate', (payload) => {
    const user = tokens.get(parse(payload).token);
    // the secret is the HMAC-SHA512 of the app's auth code keyed by the device's android_id
    const secret = user && crypto.createHmac('sha512', user).update(config.appAuthCode).digest('hex');
    if (!user || query.secret_key !== secret) {
      socket.emit('unauthorized', { message: 'invalid token' });
      return setTimeout(() => socket.disconnect(true), 100);
    }
    socket.user = user;
    socket.emit('state', {
      status: 'connected',
      liveCamStatus: config.liveCamStatus,
      appAdStatus: config.appAdStatus,
      adModel: JSON.stringify(config.ad),
      topics: config.topics,
    });
  });

  on('start', (payload) => {
    if (socket.partner) return;
    socket.topic = parse(payload).topic || query.topic || 'anything';
    enqueue(socket);
  });

  on('chat message', (msg) => {
    if (!socket.partner) return;
    socket.partner.emit('chat message', msg);
    socket.emit('receipt', { messageid: parse(msg).id, type: 'sent' });
  });

  on('read', (id) => {
    if (socket.partner) socket.partner.emit('receipt', { messageid: id, type: 'delivery' });
  });

  on('typing', (value) => {
    if (socket.partner) socket.partner.emit('typing', value);
  });

  on('next', () => {
    unpair(socket);
    enqueue(socket);
  });

  on('leave', () => {
    unpair(socket);
    dequeue(socket);
  });

  socket.on('disconnect', () => {
    unpair(socket);
    dequeue(socket);
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`chat stand-in listening on ${PORT}`));
