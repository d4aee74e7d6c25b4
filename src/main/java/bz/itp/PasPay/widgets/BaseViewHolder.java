package bz.itp.PasPay.widgets;

import b.j.a.m;

public class BaseViewHolder extends m {
}
