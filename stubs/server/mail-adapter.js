// Local stand-in for the app's backend: the mail adapter of the stand-in Parse server.
// No mail is sent. Each mail (e-mail verification, password reset, and the mails Cloud Code
// writes) becomes one text file in the outbox folder, so a person can open the link in it.
const fs = require('fs');
const path = require('path');

module.exports = function MailAdapter(outboxDir) {
  function sendMail({ to, subject, text }) {
    fs.mkdirSync(outboxDir, { recursive: true });
    const link = (String(text).match(/https?:\/\/\S+/) || [''])[0];
    const name = Date.now() + '-' + String(to).replace(/[^A-Za-z0-9@._-]/g, '_') + '.txt';
    const body = 'To: ' + to + '\nSubject: ' + subject + '\nLink: ' + link + '\n\n' + text + '\n';
    fs.writeFileSync(path.join(outboxDir, name), body);
    return Promise.resolve();
  }
  return { sendMail };
};
