-- The data of a new model: its default model configuration, its non-versioned version picker and the Generator's user.
INSERT INTO XM_VERSION_CONFIG (NAME, CONFIG_KIND) VALUES ('Default', 'MODEL_CONFIG');
INSERT INTO XM_VERSION_PICKER (NAME, PICKER_KIND, BRANCH_ID, VERSION_ID) VALUES ('Non-versioned', 'NON_VERSIONED', 0, 0);
INSERT INTO XM_USER (NAME) VALUES ('EXAMGenerator');
