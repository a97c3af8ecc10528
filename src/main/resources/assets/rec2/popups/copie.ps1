# A file copy that can't be cancelled, counting down, then "done".
$total = 1000 + (Get-Random -Maximum 4000)
$form = New-Popup (T "TITLE") 420 190
$header = Add-Label $form ((T "HEADER").Replace("{n}", "$total")) 20 15 370 20
$bar = New-Object System.Windows.Forms.ProgressBar
$bar.Location = New-Object System.Drawing.Point(20, 45)
$bar.Size = New-Object System.Drawing.Size(370, 20)
$form.Controls.Add($bar)
$left = Add-Label $form "" 20 75 370 20
Add-Button $form (T "CANCEL") 310 110 { [System.Windows.Forms.MessageBox]::Show((T "CANT_CANCEL"), (T "TITLE")) | Out-Null } | Out-Null
$tick = New-Object System.Windows.Forms.Timer
$tick.Interval = 200
$tick.Add_Tick({
    if ($bar.Value -ge 100) {
        $tick.Stop()
        [System.Windows.Forms.MessageBox]::Show((T "DONE"), (T "DONE_TITLE")) | Out-Null
        $form.Close()
        return
    }
    $bar.Value = [Math]::Min(100, $bar.Value + 2)
    $left.Text = (T "LEFT").Replace("{p}", [string][int]((100 - $bar.Value) / 5))
})
$tick.Start()
[System.Windows.Forms.Application]::Run($form)
