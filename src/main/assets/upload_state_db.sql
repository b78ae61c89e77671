CREATE TABLE uploading_photo(
    id INTEGER PRIMARY KEY,
    album_id INTEGER NOT NULL,
    upload_strategy INTEGER NOT NULL,
    upload_state INTEGER NOT NULL,
    tmp_file TEXT NOT NULL,
    upload_file TEXT,
    thumb_file TEXT,
    photo_id TEXT
);
