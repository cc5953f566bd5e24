package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * Started by the forum account screen; its own screen lies outside this module.
 */
public class ForumPeopleActivity extends AppCompatActivity {
}
