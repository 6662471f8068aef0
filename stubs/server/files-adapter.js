// Local stand-in for the app's backend: a files adapter of the stand-in Parse server that keeps
// each uploaded file (profile pictures, photos, video thumbnails) as a plain file in one folder,
// so no MongoDB/GridFS is needed.
const fs = require('fs');
const path = require('path');

module.exports = class DiskFilesAdapter {
  constructor(dir) {
    this.dir = dir;
    fs.mkdirSync(dir, { recursive: true });
  }

  _path(filename) {
    return path.join(this.dir, path.basename(filename));
  }

  async createFile(filename, data) {
    await fs.promises.writeFile(this._path(filename), data);
  }

  async deleteFile(filename) {
    await fs.promises.unlink(this._path(filename));
  }

  async getFileData(filename) {
    return fs.promises.readFile(this._path(filename));
  }

  getFileLocation(config, filename) {
    return config.mount + '/files/' + config.applicationId + '/' + encodeURIComponent(filename);
  }
};
