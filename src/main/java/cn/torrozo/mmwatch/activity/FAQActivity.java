package cn.torrozo.mmwatch.activity;

import cn.torrozo.mmwatch.base.BaseActivity;

/**
 * The FAQ screen: a plain screen titled FAQ (its label in the manifest).
 */
public class FAQActivity extends BaseActivity {
}
