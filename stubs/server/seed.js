// Local stand-in for the app's backend: seeds the stand-in Parse server (through its REST API,
// with the master key) with the schema, the config and the rows the app reads, including the
// fixed object ids the app names (Specialty kouFmp1kDo, System yhZdBYS7sG, Region dooODmvDMP).
// Meant for a fresh database (start.sh makes one); run again, it sees the rows and stops.
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const settings = require('./settings');

const headers = {
  'X-Parse-Application-Id': settings.appId,
  'X-Parse-Master-Key': settings.masterKey,
};

async function call(method, path, body, contentType) {
  const res = await fetch(settings.serverURL + path, {
    method,
    headers: { ...headers, 'Content-Type': contentType || 'application/json' },
    body: body === undefined ? undefined : (contentType ? body : JSON.stringify(body)),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(method + ' ' + path + ': ' + JSON.stringify(json));
  return json;
}

const post = (className, row) => call('POST', '/classes/' + className, row);
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
// The localized-name shape ParseJSONArrayLocaleToString reads: [{"en":..},{"es":..},{"ca":..},{"pt":..}].
const names = (en, es, ca, pt) => [{ en }, { es }, { ca }, { pt }];

// A small solid-colour PNG, used as the video thumbnails.
function png(size, r, g, b) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(td));
    return Buffer.concat([len, td, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 2; // RGB
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(size).fill([r, g, b]).flat())]);
  const raw = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0)),
  ]);
}

const T = (type, targetClass) => (targetClass ? { type, targetClass } : { type });
const schemas = {
  _User: {
    fullName: T('String'), biography: T('String'), company: T('String'), website: T('String'),
    isActive: T('Boolean'), isVerified: T('Boolean'),
    totalPhotos: T('Number'), totalFollowing: T('Number'), totalFollowers: T('Number'),
    acceptedTermsAt: T('Date'), emailNotifications: T('Boolean'), isSubscribed: T('Boolean'),
    preferredLanguage: T('Pointer', 'Language'), translationLanguage: T('String'),
    profession: T('Pointer', 'Profession'), specialty: T('Pointer', 'Specialty'),
    country: T('Pointer', 'Country'), state: T('Pointer', 'State'),
    alpha2Code: T('String'), alpha3Code: T('String'),
    keywords: T('String'), profilePicture: T('File'),
  },
  Language: { displayName: T('String') },
  Profession: { displayName: T('Array'), order: T('Number') },
  Specialty: {
    displayName: T('Array'), displayNameShort: T('Array'), hasChild: T('Boolean'), hasParent: T('Boolean'),
    parent: T('Pointer', 'Specialty'), isDummy: T('Boolean'), order: T('Number'),
  },
  System: { displayName: T('Array'), displayNameShort: T('Array'), isDummy: T('Boolean'), order: T('Number') },
  Region: { displayName: T('Array'), displayNameShort: T('Array'), isDummy: T('Boolean'), order: T('Number') },
  Country: { displayNameShort: T('String'), alpha2Code: T('String'), alpha3Code: T('String'), hasState: T('Boolean') },
  State: { displayNameShort: T('String'), country: T('Pointer', 'Country') },
  Photo: {
    user: T('Pointer', '_User'), image: T('File'), thumbnail: T('File'), caption: T('String'),
    specialty: T('Pointer', 'Specialty'), system: T('Pointer', 'System'), region: T('Pointer', 'Region'),
    isActive: T('Boolean'), isAd: T('Boolean'), totalLikes: T('Number'), totalComments: T('Number'),
    popularity: T('Number'), tags: T('Array'),
  },
  Activity: {
    type: T('String'), fromUser: T('Pointer', '_User'), toUser: T('Pointer', '_User'),
    photo: T('Pointer', 'Photo'), content: T('String'),
  },
  TagIndex: { tag: T('String') },
  Video: {
    user: T('Pointer', '_User'), isActive: T('Boolean'), case: T('Number'), title: T('String'),
    shortLink: T('String'), thumbnail: T('File'), isAd: T('Boolean'),
  },
};

async function main() {
  const done = await call('GET', '/classes/Specialty?where=' + encodeURIComponent(JSON.stringify({ objectId: 'kouFmp1kDo' })))
    .then((r) => r.results.length > 0, () => false);
  if (done) {
    console.log('seed: already seeded, nothing to do');
    return;
  }

  for (const [className, fields] of Object.entries(schemas)) {
    if (className === '_User') await call('PUT', '/schemas/_User', { className, fields });
    else await call('POST', '/schemas/' + className, { className, fields });
  }

  // Terms date in the past: users who accepted at sign-up are not asked again.
  await call('PUT', '/config', { params: { newTermsAt: { __type: 'Date', iso: '2020-01-01T00:00:00.000Z' } } });

  for (const [i, l] of ['English', 'Español', 'Català', 'Português'].entries()) {
    await post('Language', { objectId: 'language0' + (i + 1), displayName: l });
  }

  const professions = [
    ['Physician', 'Médico', 'Metge', 'Médico'],
    ['Nurse', 'Enfermero', 'Infermer', 'Enfermeiro'],
    ['Medical student', 'Estudiante de medicina', 'Estudiant de medicina', 'Estudante de medicina'],
    ['Other', 'Otro', 'Altre', 'Outro'],
  ];
  for (const [i, p] of professions.entries()) {
    await post('Profession', { objectId: 'professn0' + (i + 1), displayName: names(...p), order: i + 1 });
  }

  // Specialty: the "all" row (a dummy, only for filters), top rows, and Surgery with two children.
  const spec = (objectId, order, n, s, extra) => post('Specialty', {
    objectId, order, displayName: n, displayNameShort: s,
    hasChild: false, hasParent: false, isDummy: false, ...extra,
  });
  await spec('kouFmp1kDo', 0, names('All specialties', 'Todas las especialidades', 'Totes les especialitats', 'Todas as especialidades'),
    names('All', 'Todas', 'Totes', 'Todas'), { isDummy: true });
  await spec('specialt01', 1, names('Cardiology', 'Cardiología', 'Cardiologia', 'Cardiologia'), names('Cardio', 'Cardio', 'Cardio', 'Cardio'));
  await spec('specialt02', 2, names('Dermatology', 'Dermatología', 'Dermatologia', 'Dermatologia'), names('Derma', 'Derma', 'Derma', 'Derma'));
  await spec('specialt03', 3, names('Surgery', 'Cirugía', 'Cirurgia', 'Cirurgia'), names('Surg', 'Cir', 'Cir', 'Cir'), { hasChild: true });
  await spec('specialt04', 4, names('Radiology', 'Radiología', 'Radiologia', 'Radiologia'), names('Radio', 'Radio', 'Radio', 'Radio'));
  await spec('specialt31', 1, names('General surgery', 'Cirugía general', 'Cirurgia general', 'Cirurgia geral'),
    names('Gen. surg', 'Cir. gen', 'Cir. gen', 'Cir. geral'), { hasParent: true, parent: ptr('Specialty', 'specialt03') });
  await spec('specialt32', 2, names('Plastic surgery', 'Cirugía plástica', 'Cirurgia plàstica', 'Cirurgia plástica'),
    names('Plast. surg', 'Cir. plást', 'Cir. plàst', 'Cir. plást'), { hasParent: true, parent: ptr('Specialty', 'specialt03') });

  const plain = (className) => (objectId, order, n, s, extra) => post(className, {
    objectId, order, displayName: n, displayNameShort: s, isDummy: false, ...extra,
  });
  const system = plain('System');
  await system('yhZdBYS7sG', 0, names('All systems', 'Todos los sistemas', 'Tots els sistemes', 'Todos os sistemas'),
    names('All', 'Todos', 'Tots', 'Todos'), { isDummy: true });
  await system('system0001', 1, names('Cardiovascular', 'Cardiovascular', 'Cardiovascular', 'Cardiovascular'), names('CV', 'CV', 'CV', 'CV'));
  await system('system0002', 2, names('Respiratory', 'Respiratorio', 'Respiratori', 'Respiratório'), names('Resp', 'Resp', 'Resp', 'Resp'));
  await system('system0003', 3, names('Nervous', 'Nervioso', 'Nerviós', 'Nervoso'), names('Nerv', 'Nerv', 'Nerv', 'Nerv'));
  const region = plain('Region');
  await region('dooODmvDMP', 0, names('All regions', 'Todas las regiones', 'Totes les regions', 'Todas as regiões'),
    names('All', 'Todas', 'Totes', 'Todas'), { isDummy: true });
  await region('region0001', 1, names('Head', 'Cabeza', 'Cap', 'Cabeça'), names('Head', 'Cab', 'Cap', 'Cab'));
  await region('region0002', 2, names('Thorax', 'Tórax', 'Tòrax', 'Tórax'), names('Thx', 'Tx', 'Tx', 'Tx'));
  await region('region0003', 3, names('Abdomen', 'Abdomen', 'Abdomen', 'Abdômen'), names('Abd', 'Abd', 'Abd', 'Abd'));

  const countries = [
    ['countryUS1', 'United States', 'US', 'USA', true],
    ['countryES1', 'Spain', 'ES', 'ESP', false],
    ['countryPT1', 'Portugal', 'PT', 'PRT', false],
    ['countryAD1', 'Andorra', 'AD', 'AND', false],
    ['countryGB1', 'United Kingdom', 'GB', 'GBR', false],
    ['countryMX1', 'Mexico', 'MX', 'MEX', false],
    ['countryBR1', 'Brazil', 'BR', 'BRA', false],
  ];
  for (const [objectId, displayNameShort, alpha2Code, alpha3Code, hasState] of countries) {
    await post('Country', { objectId, displayNameShort, alpha2Code, alpha3Code, hasState });
  }
  for (const [objectId, displayNameShort] of [['stateUSCA1', 'California'], ['stateUSNY1', 'New York'], ['stateUSTX1', 'Texas']]) {
    await post('State', { objectId, displayNameShort, country: ptr('Country', 'countryUS1') });
  }

  // A verified user who owns the videos (and can log in: demo / demo-password).
  const user = await call('POST', '/users', {
    username: 'demo', password: 'demo-password', email: 'demo@example.com', fullName: 'Demo Doctor',
    profession: ptr('Profession', 'professn01'), specialty: ptr('Specialty', 'specialt01'),
    country: ptr('Country', 'countryUS1'), state: ptr('State', 'stateUSCA1'),
  });
  await call('PUT', '/users/' + user.objectId, { emailVerified: true });
  // Its sign-up wrote a verification mail to the outbox; it is verified already, so the mail goes.
  for (let i = 0; i < 20; i++) {
    const mails = fs.existsSync(settings.outbox) ? fs.readdirSync(settings.outbox).filter((f) => f.endsWith('-demo@example.com.txt')) : [];
    if (mails.length) {
      mails.forEach((f) => fs.unlinkSync(path.join(settings.outbox, f)));
      break;
    }
    await new Promise((r) => setTimeout(r, 100));
  }

  const colours = [[0x00, 0x57, 0x9b], [0x9b, 0x30, 0x00], [0x2e, 0x7d, 0x32]];
  const videos = [[101, 'Chest pain in the emergency room', 'vid101'], [102, 'A rash that will not go away', 'vid102'], [103, 'Knee injury on the field', 'vid103']];
  for (const [i, [kase, title, shortLink]] of videos.entries()) {
    const file = await call('POST', '/files/thumbnail.png', png(64, ...colours[i]), 'image/png');
    await post('Video', {
      objectId: 'video00' + kase, user: ptr('_User', user.objectId), isActive: true, isAd: false,
      case: kase, title, shortLink, thumbnail: { __type: 'File', name: file.name },
    });
  }
  console.log('seed: done');
}

main().catch((e) => {
  console.error('seed: ' + e.message);
  process.exit(1);
});
