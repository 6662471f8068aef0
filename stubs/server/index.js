// Local stand-in for the app's backend: Parse Server (npm "parse-server") on PostgreSQL,
// serving the app at http://127.0.0.1:1337/parse with the app's Cloud Code (cloud/main.js),
// a mail outbox (mail-adapter.js) and files kept on disk (files-adapter.js).
// Started by start.sh, stopped by stop.sh. For development and tests on this machine only.
// package.json pins "router" 2.2.0: parse-server 9.10 reads route params the way router 2.2 gives
// them (with router 2.3, which express would bring, every Parse.Query in Cloud Code fails).
const path = require('path');
// parse-server's log files go to .run/logs (its default is ./logs, read when it is loaded).
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || path.join(__dirname, '.run', 'logs');
const express = require('express');
const { ParseServer } = require('parse-server');
const settings = require('./settings');
const MailAdapter = require('./mail-adapter');
const DiskFilesAdapter = require('./files-adapter');

const server = new ParseServer({
  appId: settings.appId,
  clientKey: settings.clientKey,
  masterKey: settings.masterKey,
  appName: settings.appName,
  databaseURI: settings.databaseURI,
  serverURL: settings.serverURL,
  publicServerURL: settings.serverURL,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  // The app itself refuses users whose e-mail is not verified yet; the server lets them log in.
  // A verification mail goes out for a sign-up or a changed address only: the profile screen sends
  // the unchanged e-mail with every save.
  verifyUserEmails: (req) => !req.original || req.original.get('email') !== req.object.get('email'),
  preventLoginWithUnverifiedEmail: false,
  emailAdapter: MailAdapter(settings.outbox),
  // Profiles of other users are read by the app.
  enforcePrivateUsers: false,
  // Password reset of an address no account has answers an error (the app has a dialog for it).
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  filesAdapter: new DiskFilesAdapter(path.join(settings.dataDir, 'files')),
  fileUpload: { enableForAuthenticatedUser: true, enableForPublic: false, enableForAnonymousUser: false },
  // The classes are created by seed.js, which also gives some rows the fixed ids the app names.
  allowClientClassCreation: false,
  allowCustomObjectId: true,
  security: { enableCheck: false, enableCheckLog: false },
});

(async () => {
  await server.start();
  const app = express();
  // parse-server 9.10 keeps no cloud function whose name holds a dot (its store of namespaced
  // names is never created), and the app calls "Translator.getLangs", "ReelDx.getUrl", ...:
  // cloud/main.js defines them with "_" for ".", and calls are routed to those names here.
  app.use((req, res, next) => {
    if (req.url.startsWith('/parse/functions/')) {
      req.url = '/parse/functions/' + req.url.slice('/parse/functions/'.length).replace(/\./g, '_');
    }
    next();
  });
  app.use('/parse', server.app);

  // The page of a video case, whose URL the cloud function "ReelDx.getUrl" returns.
  app.get('/reeldx/case/:case', (req, res) => {
    const c = String(req.params.case).replace(/[^0-9A-Za-z_-]/g, '');
    res.type('html').send('<!DOCTYPE html><html><head><meta charset="utf-8"><title>Case ' + c +
      '</title></head><body><h1>Case ' + c + '</h1><p>Local stand-in page of video case ' + c +
      '.</p></body></html>');
  });

  app.listen(settings.port, settings.host, () => console.log('Parse server stand-in listening on ' + settings.serverURL));
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
