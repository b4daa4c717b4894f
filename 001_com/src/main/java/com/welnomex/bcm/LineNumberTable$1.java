package com.welnomex.bcm;

/*SYNTHETIC*/ class LineNumberTable$1
{
}
