// Local stand-in for the app's backend: the settings of the stand-in Parse server, shared by
// index.js, cloud/main.js and seed.js. The master key stays inside stubs/server; the app never
// uses it (it has only the application id and the client key, in its settings resources).
const path = require('path');

const host = '127.0.0.1';
const port = Number(process.env.PORT || 1337);
const pgPort = Number(process.env.PGPORT || 5433);

module.exports = {
  appId: 'dranonex',
  clientKey: 'dranonex-client-key',
  masterKey: 'dranonex-local-master-key',
  appName: 'DranoNex',
  host,
  port,
  baseURL: 'http://' + host + ':' + port,
  serverURL: 'http://' + host + ':' + port + '/parse',
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:' + pgPort + '/dranonex',
  dataDir: process.env.DATA_DIR || path.join(__dirname, '.data'),
  outbox: process.env.OUTBOX || path.join(__dirname, 'outbox'),
};
