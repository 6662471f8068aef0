// Local stand-in for the app's backend: the Cloud Code of the stand-in Parse server, written from
// what the app reads and calls (defaults of new users, photo tags, counters kept by Activity rows,
// and the cloud functions verifyProfile, Translator.*, ReelDx.getUrl).
// The app's function names with a dot ("Translator.getLang") are defined here with "_" for "."
// ("Translator_getLang"): parse-server 9.10 keeps no dotted names; index.js maps the calls.
const { execFile } = require('child_process');
const settings = require('../settings');
const sendMail = require('../mail-adapter')(settings.outbox).sendMail;

const M = { useMasterKey: true };

// Names of the languages a caption can be translated to, by key.
const LANGS = { en: 'English', es: 'Español', ca: 'Català', pt: 'Português' };

// The tags of a caption: the "#words" the app links (PhotoDetailAdapter), lower-cased, with "#".
function tagsOf(caption) {
  const found = String(caption || '').match(/#(?!_)\w*[a-zA-Z]+\w*/g) || [];
  return [...new Set(found.map((t) => t.toLowerCase()))];
}

// Adds n to a number field of a row, with the master key (the row may belong to another user).
async function bump(className, objectId, field, n) {
  if (!objectId) return;
  const row = new Parse.Object(className);
  row.id = objectId;
  row.increment(field, n);
  if (className === 'Photo' && (field === 'totalLikes' || field === 'totalComments')) {
    row.increment('popularity', n);
  }
  try {
    await row.save(null, M);
  } catch (e) {
    // The row is gone (e.g. a deleted photo): nothing to count.
  }
}

function idOf(pointer) {
  return pointer ? pointer.id : undefined;
}

Parse.Cloud.beforeSave(Parse.User, async (request) => {
  const user = request.object;
  if (!request.original) {
    const defaults = {
      fullName: '', biography: '', company: '', website: '',
      isActive: true, isVerified: false,
      totalPhotos: 0, totalFollowing: 0, totalFollowers: 0,
      emailNotifications: true, isSubscribed: true,
      translationLanguage: 'en',
    };
    for (const key of Object.keys(defaults)) {
      if (user.get(key) === undefined) user.set(key, defaults[key]);
    }
    user.set('acceptedTermsAt', new Date());
    if (!user.get('preferredLanguage')) {
      const english = await new Parse.Query('Language').equalTo('displayName', 'English').first(M);
      if (english) user.set('preferredLanguage', english);
    }
    // Sign-up sends the country code as "alpha2Code" (e.g. "US") or "alpha3Code" (e.g. "USA").
    if (!user.get('country')) {
      const q = new Parse.Query('Country');
      if (user.get('alpha2Code')) q.equalTo('alpha2Code', String(user.get('alpha2Code')).toUpperCase());
      else q.equalTo('alpha3Code', String(user.get('alpha3Code') || '').toUpperCase());
      const country = await q.first(M);
      if (country) user.set('country', country);
    }
  }
  // Words searched by the user search (UserListSearchAdapter: whereContains on "keywords").
  user.set('keywords', [user.get('username'), user.get('fullName')].filter(Boolean).join(' ').toLowerCase());
});

Parse.Cloud.beforeSave('Photo', async (request) => {
  const photo = request.object;
  if (!request.original) {
    if (request.user) photo.set('user', request.user);
    photo.set('isActive', true);
    photo.set('isAd', false);
    photo.set('totalLikes', 0);
    photo.set('totalComments', 0);
    // What's Hot orders by popularity: likes + comments.
    photo.set('popularity', 0);
  }
  if (photo.dirty('image')) photo.set('thumbnail', photo.get('image'));
  if (!request.original || photo.dirty('caption')) photo.set('tags', tagsOf(photo.get('caption')));
});

Parse.Cloud.afterSave('Photo', async (request) => {
  const photo = request.object;
  if (!request.original) await bump('_User', idOf(photo.get('user')), 'totalPhotos', 1);
  for (const tag of photo.get('tags') || []) {
    const known = await new Parse.Query('TagIndex').equalTo('tag', tag).first(M);
    if (!known) await new Parse.Object('TagIndex').save({ tag }, M);
  }
});

// A deleted photo takes its Activity rows (likes, comments, reports) with it: the app deletes only
// the Photo, and its lists read the Activity rows with their photo.
Parse.Cloud.afterDelete('Photo', async (request) => {
  await bump('_User', idOf(request.object.get('user')), 'totalPhotos', -1);
  const activities = await new Parse.Query('Activity').equalTo('photo', request.object).limit(10000).find(M);
  await Parse.Object.destroyAll(activities, M);
});

// Counters kept by Activity rows: follow, like, comment ("report" rows count nothing).
async function countActivity(activity, n) {
  switch (activity.get('type')) {
    case 'follow':
      await bump('_User', idOf(activity.get('fromUser')), 'totalFollowing', n);
      await bump('_User', idOf(activity.get('toUser')), 'totalFollowers', n);
      break;
    case 'like':
      await bump('Photo', idOf(activity.get('photo')), 'totalLikes', n);
      break;
    case 'comment':
      await bump('Photo', idOf(activity.get('photo')), 'totalComments', n);
      break;
  }
}

Parse.Cloud.afterSave('Activity', async (request) => {
  if (!request.original) await countActivity(request.object, 1);
});

Parse.Cloud.afterDelete('Activity', async (request) => {
  await countActivity(request.object, -1);
});

// The caller asks to have the profile verified: the request is recorded as a mail in the outbox.
Parse.Cloud.define('verifyProfile', async (request) => {
  const user = request.user;
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Log in first.');
  await sendMail({
    to: 'verify-profile',
    subject: 'Profile verification request from @' + user.get('username'),
    text: 'User @' + user.get('username') + ' (objectId ' + user.id + ', e-mail ' + user.get('email') +
      ') asks to have the profile verified.\n\nProfile: ' + settings.serverURL + '/users/' + user.id,
  });
  return true;
});

Parse.Cloud.define('Translator_getLangs', async () => LANGS);

Parse.Cloud.define('Translator_getLang', async (request) => {
  const name = LANGS[request.params.keyLang];
  if (!name) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Unknown language.');
  return name;
});

// Apertium's modes (Debian's apertium-* packages) from one language key to another; it has no
// direct English-Portuguese pair, so those go through Spanish.
const MODES = {
  en: { es: ['eng-spa'], ca: ['eng-cat'], pt: ['eng-spa', 'es-pt'] },
  es: { en: ['spa-eng'], ca: ['spa-cat'], pt: ['es-pt'] },
  ca: { en: ['cat-eng'], es: ['cat-spa'], pt: ['cat-por'] },
  pt: { en: ['pt-es', 'spa-eng'], es: ['pt-es'], ca: ['por-cat'] },
};

// Text through Apertium's modes in turn; -u drops the marks of unknown words. apertium reads
// /dev/stdin, which node's stdin socket can't give: "cat |" hands it a pipe.
function apertium(modes, text) {
  return new Promise((resolve, reject) => {
    const pipeline = ['cat'].concat(modes.map((mode) => 'apertium -u ' + mode)).join(' | ');
    const child = execFile('sh', ['-c', pipeline], (error, stdout) => {
      if (error) reject(new Parse.Error(Parse.Error.SCRIPT_FAILED, 'Translation failed: ' + error.message));
      else resolve(stdout);
    });
    child.stdin.end(text);
  });
}

// The photo's caption translated by Apertium from its author's preferred language (English when
// unset) to the caller's translation language.
Parse.Cloud.define('Translator_translate', async (request) => {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Log in first.');
  const photo = await new Parse.Query('Photo').include('user.preferredLanguage').get(String(request.params.objectId), M);
  const author = photo.get('user');
  const language = author && author.get('preferredLanguage');
  const name = language && language.get('displayName');
  const from = Object.keys(LANGS).find((key) => LANGS[key] === name) || 'en';
  const modes = MODES[from][request.user.get('translationLanguage')];
  const caption = photo.get('caption') || '';
  return modes ? apertium(modes, caption) : caption;
});

// URL of the page of a video case; index.js serves it.
Parse.Cloud.define('ReelDx_getUrl', async (request) => {
  if (request.params.case === undefined || request.params.case === null) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'No case.');
  }
  return settings.baseURL + '/reeldx/case/' + encodeURIComponent(String(request.params.case));
});

// The tag screen asks for photos whose "tags" array holds a tag (PhotoListTagAdapter:
// whereEqualTo("tags", tag)). parse-server's PostgreSQL adapter fails on that equality with an
// array field, so the same condition is asked as {"$all": [tag]}.
Parse.Cloud.beforeFind('Photo', (request) => {
  const where = request.query._where;
  if (typeof where.tags === 'string') where.tags = { $all: [where.tags] };
});
